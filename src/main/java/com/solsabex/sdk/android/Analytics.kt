/*
 * Gathers the identifiers and environment details attached to event messages. Construction loads
 * or creates a persistent install id in the local database's System table and starts a fresh
 * session id. Device, display, locale, network and version values are read anew on every property
 * access. The user ids stay empty until setUser fills them.
 */
package com.solsabex.sdk.android

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.solsabex.sdk.android.common.DBHelper
import com.solsabex.sdk.android.common.NetworkHelper
import java.util.Locale
import java.util.UUID

/**
 * Collects device, display, locale and app details plus per-install, session and user ids for
 * outgoing event messages; holds the given context for its whole life.
 */
class Analytics(internal val ac: Context) {
    internal var uuId = ""
    internal var sessionId = ""
    internal var userId = ""
    internal var platformUserId = ""

    /**
     * Both ids are set here, before any caller can read them, and the install id lookup touches
     * the database on the constructing thread.
     */
    init {
        setUUID()
        genSessionId()
    }

    /**
     * Reads the first deviceId row. If there is none, the read throws or the value is empty, a
     * random UUID is generated and inserted so later instances reuse it. A failed insert is only
     * printed, so that id then lasts just for this instance.
     */
    private fun setUUID(){
        val dbHelper = DBHelper(ac.applicationContext, null)
        val db = dbHelper.writableDatabase
        var deviceId = ""
        val query = String.format("SELECT value FROM %s WHERE key = '%s' LIMIT 1;", "System", "deviceId")
        val cursor = db.rawQuery(query, null)
        try {
            if(cursor.count > 0) {
                cursor.moveToFirst()
                deviceId = cursor.getString(0)
            }else{
                println("查無deviceID")
            }
        }catch (e: Exception){
            println("查詢deviceID錯誤: ${e.message}")
        }finally {
            cursor.close()
        }

        if(deviceId.isEmpty()){
            //若無deviceId則生成後存進DB
            deviceId = UUID.randomUUID().toString()
            val values = ContentValues()
            values.put("key", "deviceId")
            values.put("value", deviceId)
            val newRowId = db.insert("System", null, values)
            if(newRowId == -1L){
                println("寫入deviceID失敗")
            }
        }
        // The helper is closed after both the read and the write, so no database stays open for
        // the object's life.
        dbHelper.close()
        uuId = deviceId
    }

    internal fun clearSessionId(){
        sessionId = ""
    }

    /**
     * Replaces any earlier id; after clearSessionId the id stays empty until this runs again.
     */
    internal fun genSessionId(){
        sessionId = UUID.randomUUID().toString()
    }

    /**
     * Returns null instead of throwing when the secure setting cannot be read.
     */
    internal val androidId: String?
        get() {
            try {
                return Settings.Secure.getString(ac.contentResolver, Settings.Secure.ANDROID_ID)
            }catch (e: Exception){}
            return null
        }

    internal val deviceBrand: String
        get() = Build.BRAND

    internal val deviceModel: String
        get() = Build.MODEL

    internal val density: Float
        get() = ac.resources.displayMetrics.density

    internal val densityDpi: Int
        get() = ac.resources.displayMetrics.densityDpi

    internal val widthPixels: Int
        get() = ac.resources.displayMetrics.widthPixels

    internal val heightPixels: Int
        get() = ac.resources.displayMetrics.heightPixels

    internal val country: String
        get() = Locale.getDefault().country

    internal val language: String
        get() = Locale.getDefault().language

    internal val osVersion: String
        get() = Build.VERSION.RELEASE

    internal val packageName: String
        get() = ac.packageName

    internal val network: String
        get() = NetworkHelper().getNetworkType(ac)

    internal val useVPN: Boolean
        get() = NetworkHelper().isVpnNetwork(ac)

    /**
     * Falls back to 0 when the package lookup throws; longVersionCode needs API 28 or later.
     */
    internal val versionCode: Long
        get() {
            try {
                return ac.packageManager.getPackageInfo(ac.packageName, 0).longVersionCode
            }catch (e: Exception){
                println(e.message)
            }
            return 0
        }

    /**
     * Falls back to an empty string when the lookup throws.
     */
    internal val versionName: String
        get() {
            try {
                return ac.packageManager.getPackageInfo(packageName, 0).versionName
            }catch (e: Exception){
                println(e.message)
            }
            return ""
        }

    /**
     * Overwrites both ids together; empty strings, as logout passes, clear the user.
     */
    internal fun setUser(userId: String, platformUserId: String){
        this.userId = userId
        this.platformUserId = platformUserId
    }
}
