/*
 * Defines the typed values that move between models and SQLite. SqlValue wraps one value of a
 * column kind, ColumnType names that kind, and SelectParameter pairs a column name with it.
 * columns and row build a model's column list and its values from the same list, so position alone
 * links each value to its column. The SelectRecords readers cast back by name and throw
 * ClassCastException when the stored wrapper differs.
 */
package com.eltenix.analytics.internal.storage.sqlite

import com.eltenix.analytics.internal.storage.EventParam

/**
 * Each subclass mirrors one ColumnType object. Only the nullable ones can hold the null that NOT
 * NULL columns reject.
 */
internal abstract class SqlValue {
    data class Int(val anInt: kotlin.Int) : SqlValue()
    data class Long(val aLong: kotlin.Long) : SqlValue()
    data class Double(val aDouble: kotlin.Double) : SqlValue()
    data class Boolean(val aBoolean: kotlin.Boolean) : SqlValue()
    data class String(val string: kotlin.String) : SqlValue()
    data class IntOrNull(val anInt: kotlin.Int?) : SqlValue()
    data class LongOrNull(val aLong: kotlin.Long?) : SqlValue()
    data class DoubleOrNull(val aDouble: kotlin.Double?) : SqlValue()
    data class StringOrNull(val string: kotlin.String?) : SqlValue()
}

/**
 * The interface is sealed, so the when blocks over it need no else branch, and a new kind forces
 * them all to be extended.
 */
internal sealed interface ColumnType
internal object ColumnTypeInt : ColumnType
internal object ColumnTypeLong : ColumnType
internal object ColumnTypeBoolean : ColumnType
internal object ColumnTypeDouble : ColumnType
internal object ColumnTypeString : ColumnType
internal object ColumnTypeIntOrNull : ColumnType
internal object ColumnTypeLongOrNull : ColumnType
internal object ColumnTypeDoubleOrNull : ColumnType
internal object ColumnTypeStringOrNull : ColumnType

internal data class SelectParameter(val columnName: String, val columnType: ColumnType)

/** The comparison a where-condition uses. */
internal enum class RemoverPattern(val value: String) {
    /**
     * The text is appended after a column name to form one where-condition with a placeholder.
     */
    Equal(" = ?")
}

/** A model's columns: `_id` and then the given ones. */
internal fun columns(vararg c: Pair<String, ColumnType>): List<SelectParameter> =
    listOf(SelectParameter("_id", ColumnTypeLong)) + c.map { SelectParameter(it.first, it.second) }

/** A model's column values, in the order of its columns after `_id`. */
internal fun row(columns: List<SelectParameter>, vararg v: Any?): List<EventParam> =
    columns.drop(1).zip(v) { c, x ->
        EventParam(c.columnName, when (c.columnType) {
            // zip stops at the shorter side, so extra values are dropped and missing ones leave
            // trailing columns out. x must already have the column's Kotlin type: an Int passed
            // for a Long column throws ClassCastException rather than widening.
            ColumnTypeInt -> SqlValue.Int(x as kotlin.Int)
            ColumnTypeLong -> SqlValue.Long(x as kotlin.Long)
            ColumnTypeDouble -> SqlValue.Double(x as kotlin.Double)
            ColumnTypeBoolean -> SqlValue.Boolean(x as kotlin.Boolean)
            // Any value is stored through toString, so a String column never fails on type, and a
            // null becomes the text "null".
            ColumnTypeString -> SqlValue.String(x.toString())
            ColumnTypeIntOrNull -> SqlValue.IntOrNull(x as kotlin.Int?)
            ColumnTypeLongOrNull -> SqlValue.LongOrNull(x as kotlin.Long?)
            ColumnTypeDoubleOrNull -> SqlValue.DoubleOrNull(x as kotlin.Double?)
            ColumnTypeStringOrNull -> SqlValue.StringOrNull(x?.toString())
        })
    }

/**
 * The row id is read as a Long, matching the _id entry that columns() adds.
 */
internal fun SelectRecords.id() = long("_id")
internal fun SelectRecords.int(n: String) = (getEventValue(n) as SqlValue.Int).anInt
internal fun SelectRecords.long(n: String) = (getEventValue(n) as SqlValue.Long).aLong
/**
 * Each reader needs the exact wrapper the column was read into. For example, long on a LongOrNull
 * column throws.
 */
internal fun SelectRecords.longOrNull(n: String) = (getEventValue(n) as SqlValue.LongOrNull).aLong
internal fun SelectRecords.bool(n: String) = (getEventValue(n) as SqlValue.Boolean).aBoolean
internal fun SelectRecords.string(n: String) = (getEventValue(n) as SqlValue.String).string
internal fun SelectRecords.stringOrNull(n: String) = (getEventValue(n) as SqlValue.StringOrNull).string
