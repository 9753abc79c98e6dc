/*
 * Two stored records, a currency accrual and a level reached with its balance, follow one row
 * pattern. values() hands the fields to row in the order of columnsTypes, and init rebuilds a
 * record from a selected row by column name, then sets idKey from the row id.
 */
package com.eltenix.analytics.internal.domain.events.currencyAccrual

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.*

internal data class CurrencyAccrualResource(
    val projectId: Long,
    val currency: String,
    val amount: Int,
    val source: String
) : DbModel() {
    override fun values() = row(columnsTypes, projectId, currency, amount, source)

    companion object {
        // values() passes projectId, currency, amount and source in this same order, so a column
        // added here needs its field added there in step.
        val columnsTypes = columns(
            "projectId" to ColumnTypeLong,
            "currency" to ColumnTypeString,
            "amount" to ColumnTypeInt,
            "source" to ColumnTypeString
        )
        fun init(r: SelectRecords) = CurrencyAccrualResource(
            r.long("projectId"),
            r.string("currency"),
            r.int("amount"),
            r.string("source")
        ).apply { idKey = r.id() }
    }
}

/** balance is JSON text. */
internal data class LevelResource(val projectId: Long, val level: Int, val balance: String) : DbModel() {
    override fun values() = row(columnsTypes, projectId, level, balance)

    companion object {
        val columnsTypes = columns(
            "projectId" to ColumnTypeLong,
            "level" to ColumnTypeInt,
            "balance" to ColumnTypeString
        )
        fun init(r: SelectRecords) =
            LevelResource(r.long("projectId"), r.int("level"), r.string("balance")).apply { idKey = r.id() }
    }
}
