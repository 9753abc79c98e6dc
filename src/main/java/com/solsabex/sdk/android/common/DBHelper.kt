/*
 * Creates the solsabex.db database with a single System table. Its text key is the primary key, so
 * each key holds one value.
 */
package com.solsabex.sdk.android.common

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Holds the System key/value table where Analytics keeps the per-install device id.
 */
internal class DBHelper(context: Context, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // The value column has TEXT affinity, so numbers written to it are stored as text.
        db.execSQL("CREATE TABLE System (key TEXT PRIMARY KEY, value TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private const val DATABASE_NAME = "solsabex.db"
        private const val DATABASE_VERSION = 1
    }
}
