/*
 * Creates the SDK's SQLite schema from each model's column list. onCreate turns every entry of the
 * table map into one CREATE TABLE statement. Each statement has an autoincrement _id key and one
 * typed column per SelectParameter after it. The names here are the table strings SqliteRepository
 * must be given, and the column kinds must agree with the wrappers the SelectRecords readers cast
 * to.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.domain.*
import com.eltenix.analytics.internal.domain.events.abTests.*
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.*
import com.eltenix.analytics.internal.domain.events.currencyAccrual.*
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark

/** The SDK's database: one table per model that SelectRecords.modelCast names. */
internal class ElteNixDatabase(context: Context) : SQLiteOpenHelper(context, "eltenix.db", null, 1) {
    /**
     * Maps each table name to its column list. Both the names and the column order fix the schema
     * that a fresh database gets.
     */
    private val tables = mapOf(
        "projects" to Project.columnsTypes,
        "users" to User.columnsTypes,
        "deviceIdentifiers" to DeviceIdentifiers.columnsTypes,
        "events" to EventObject.columnsTypes,
        "reports" to Report.columnsTypes,
        "currencyAccrualResources" to CurrencyAccrualResource.columnsTypes,
        "levelResource" to LevelResource.columnsTypes,
        "paymentMarks" to PaymentMark.columnsTypes,
        "tutorialMarkEntry" to TutorialMark.columnsTypes,
        "peopleCards" to PeopleCard.columnsTypes,
        "sdkTools" to SdkTools.columnsTypes,
        "elteNixUuid" to ElteNixUuid.columnsTypes,
        "subscriptions" to SubscriptionInfo.columnsTypes,
        "abTestProject" to AbTestsProject.columnsTypes,
        "abTestExperiments" to AbTestsExperiment.columnsTypes,
        "abTestExperimentsState" to AbTestsExperimentState.columnsTypes,
        "autoPurchasesMarks" to AutoPurchasesMark.columnsTypes
    )

    override fun onCreate(db: SQLiteDatabase) {
        for ((table, columns) in tables) {
            // The model lists begin with _id. It is dropped here because the statement declares it
            // itself as the primary key.
            val defs = columns.filter { it.columnName != "_id" }.map { c ->
                c.columnName + " " + when (c.columnType) {
                    // Booleans become INTEGER columns. Non-null kinds get NOT NULL, so SQLite
                    // rejects an insert that lacks such a value.
                    ColumnTypeInt, ColumnTypeLong, ColumnTypeBoolean -> "INTEGER NOT NULL"
                    ColumnTypeDouble -> "REAL NOT NULL"
                    ColumnTypeString -> "TEXT NOT NULL"
                    ColumnTypeIntOrNull, ColumnTypeLongOrNull -> "INTEGER"
                    ColumnTypeDoubleOrNull -> "REAL"
                    ColumnTypeStringOrNull -> "TEXT"
                }
            }
            // joinToString separates the columns with a comma and a space, e.g. CREATE TABLE t
            // (_id INTEGER PRIMARY KEY AUTOINCREMENT, a TEXT NOT NULL, b INTEGER).
            db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${defs.joinToString()})")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
