/*
 * Public entry point for tracking events. Construction starts an app start and a liveness message.
 * Login stores the user on the shared Analytics before starting its message, logout only clears
 * that user, and charge starts a message after validation.
 */
package com.solsabex.sdk.android

import android.text.TextUtils
import com.solsabex.sdk.android.message.AppStartMessage
import com.solsabex.sdk.android.message.ChargeMessage
import com.solsabex.sdk.android.message.LivenessMessage
import com.solsabex.sdk.android.message.LoginMessage

class Tracker(internal val analytics: Analytics) {

    init {
        init()
    }

    internal fun init(){
        appStart()
        livenessCheck()
    }

    /**
     * An empty userId is rejected without touching the stored user; platformUserId may be empty.
     */
    fun login(userId: String, platformUserId: String): Boolean{
        if(TextUtils.isEmpty(userId)){
            return false
        }
        //更新analytics使用者資訊
        analytics.setUser(userId, platformUserId)
        //在背景送login事件訊息
        LoginMessage(this).start()
        return true
    }

    fun logout(): Boolean {
        //登出時清空analytics使用者資訊
        analytics.setUser("", "")
        return true
    }

    /**
     * Requires a logged-in user, a positive amount and an uppercase three-letter code. For
     * example, "USD" passes while "usd" or "US" returns false; product is not checked.
     */
    fun charge(orderId: String, currencyCode: String, amount: Int, product: String): Boolean{
        if(TextUtils.isEmpty(orderId) || TextUtils.isEmpty(currencyCode) ||
                amount <= 0 || TextUtils.isEmpty(analytics.userId)){
            return false
        }
        if(!Regex("[A-Z]{3}").matches(currencyCode)){
            return false
        }
        //在背景傳送charge事件訊息
        ChargeMessage(this, orderId, currencyCode, amount, product).start()
        return true
    }

    private fun livenessCheck() {
        //在背景傳送livenessCheck事件訊息
        LivenessMessage(this).start()
    }

    internal fun appStart(){
        //在背景傳送appStart事件訊息
        AppStartMessage(this).start()
    }
}
