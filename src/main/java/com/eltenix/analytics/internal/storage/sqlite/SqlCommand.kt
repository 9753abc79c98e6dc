/*
 * Builds SQLite where-clauses from named values and reads cursor rows back into named values.
 * createSelection and parseWhereParameter turn EventParam values into conditions joined by "and"
 * with "?" placeholders, and parseWhereParameter also fills an argument list in the same order.
 * getRecord goes the other way, reading the cursor's current row into EventParam entries typed by
 * the given SelectParameter list. Everything sits in the companion object, so no instance is
 * needed.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.database.Cursor

import com.eltenix.analytics.internal.storage.EventParam

internal class SqlCommand(){
    companion object{

        /**
         * Writes one "name = ?" term per parameter, joined by " and ", and writes names only. For
         * params id and level it gives "id = ? and level = ?", so values must be bound in list
         * order. An empty list gives null, not an empty string.
         */
        internal fun List<EventParam>.createSelection() : String? {
            if (isEmpty()){
                return null
            }
            val selection = StringBuilder()
            for (param in this){
                if (selection.isNotEmpty()) {
                    selection.append(" and ")
                }
                selection.append(param.name+" = ?")
            }
            return selection.toString()
        }

        /**
         * Reads only the row the cursor currently points at, so the cursor must already be on a
         * row. The result has one entry per requested column, in the order of columns.
         */
        internal fun getRecord(cursor: Cursor, columns: List<SelectParameter>) : List<EventParam>{
            val dataList = mutableListOf<EventParam>()
            for (selectParam in columns) {
                // This when has no else branch, so it compiles only while its branches cover every
                // column type; a new column type needs a reader here.
                dataList.add(when (selectParam.columnType) {
                    is ColumnTypeInt -> getInt(cursor, selectParam.columnName)
                    is ColumnTypeLong -> getLong(cursor, selectParam.columnName)
                    is ColumnTypeBoolean -> getBoolean(cursor, selectParam.columnName)
                    is ColumnTypeDouble -> getDouble(cursor, selectParam.columnName)
                    is ColumnTypeString -> getString(cursor, selectParam.columnName)
                    is ColumnTypeIntOrNull -> getIntOrNull(cursor, selectParam.columnName)
                    is ColumnTypeLongOrNull -> getLongOrNull(cursor, selectParam.columnName)
                    is ColumnTypeDoubleOrNull -> getDoubleOrNull(cursor, selectParam.columnName)
                    is ColumnTypeStringOrNull -> getStringOrNull(cursor, selectParam.columnName)
                })
            }
            return dataList
        }

        /**
         * Appends a where-condition for the parameter to the selection and its value to the arguments.
         */
        internal fun parseWhereParameter(param: EventParam, selectionBuilder: StringBuilder, selectionArgsList: MutableList<String>, removerPattern: RemoverPattern) {
            // Appends one condition per call. The builder and argument list are meant to be passed
            // again for each parameter, so conditions accumulate into one clause with arguments in
            // placeholder order.
            when(param.value){
                is SqlValue.Int -> addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                is SqlValue.Long -> addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                is SqlValue.Double -> addNumber(param, selectionBuilder, selectionArgsList, removerPattern)
                is SqlValue.Boolean -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    // Everything after the column name, operator and placeholder alike, comes from
                    // removerPattern.value.
                    selectionBuilder.append(param.name + removerPattern.value)
                    // Booleans are bound as "1" or "0", the same integer form getBoolean reads
                    // back.
                    selectionArgsList.add(if (param.value.aBoolean) "1" else "0")
                }
                is SqlValue.StringOrNull -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    // This searches the whole builder text for "LIKE", so only the first string
                    // condition gets "LIKE ?". With string params a then b, the builder becomes "a
                    // LIKE ?", then " and b" plus removerPattern.value.
                    if (!selectionBuilder.contains("LIKE")) {
                        selectionBuilder.append(param.name + " LIKE ?")
                    }else{
                        selectionBuilder.append(param.name + removerPattern.value)
                    }
                    // A null string is bound as "", so the condition compares against an empty
                    // string rather than SQL NULL.
                    selectionArgsList.add(param.value.string ?: "")
                }
                is SqlValue.String -> {
                    if (selectionBuilder.isNotEmpty()) {
                        selectionBuilder.append(" and ")
                    }
                    if (!selectionBuilder.contains("LIKE")) {
                        selectionBuilder.append(param.name + " LIKE ?")
                    }else{
                        selectionBuilder.append(param.name + removerPattern.value)
                    }
                    selectionArgsList.add(param.value.string)
                }
            }
        }
        /**
         * Numbers are bound in their Kotlin toString form: a Double 2.5 becomes "2.5" and a Long 7
         * becomes "7".
         */
        private fun addNumber(param: EventParam, selection: StringBuilder, args: MutableList<String>, removerPattern: RemoverPattern) {
            if (selection.isNotEmpty()) {
                selection.append(" and ")
            }
            selection.append(param.name + removerPattern.value)
            when(val value = param.value){
                is SqlValue.Int -> args.add(value.anInt.toString())
                is SqlValue.Long -> args.add(value.aLong.toString())
                is SqlValue.Double -> args.add(value.aDouble.toString())
            }
        }

        private fun getString(cursor: Cursor, fieldName: String) = EventParam(fieldName,
            SqlValue.String(cursor.getString(cursor.getColumnIndex(fieldName))))
        /**
         * isNull is checked before reading, so a NULL column yields null rather than a value from
         * getString; the other OrNull readers follow the same pattern.
         */
        private fun getStringOrNull(cursor: Cursor, fieldName: String) = EventParam(fieldName,
            SqlValue.StringOrNull(if (cursor.isNull(cursor.getColumnIndex(fieldName))) null else cursor
                .getString(cursor.getColumnIndex(fieldName))))
        private fun getInt(cursor: Cursor, fieldName: String) = EventParam(fieldName,
            SqlValue.Int(cursor.getInt(cursor.getColumnIndex(fieldName))))
        private fun getIntOrNull(cursor: Cursor, fieldName: String)= EventParam(fieldName,
            SqlValue.IntOrNull(if (cursor.isNull(cursor.getColumnIndex(fieldName))) null else cursor
                .getInt(cursor.getColumnIndex(fieldName))))
        private fun getLong(cursor: Cursor, fieldName: String) = EventParam(fieldName,
            SqlValue.Long(cursor.getLong(cursor.getColumnIndex(fieldName))))
        private fun getLongOrNull(cursor: Cursor, fieldName: String) = EventParam(fieldName,
            SqlValue.LongOrNull(if (cursor.isNull(cursor.getColumnIndex(fieldName))) null else cursor
                .getLong(cursor.getColumnIndex(fieldName))))
        private fun getDouble(cursor: Cursor, fieldName: String) = EventParam(fieldName,
            SqlValue.Double(cursor.getDouble(cursor.getColumnIndex(fieldName))))
        private fun getDoubleOrNull(cursor: Cursor, fieldName: String) = EventParam(fieldName,
            SqlValue.DoubleOrNull(if (cursor.isNull(cursor.getColumnIndex(fieldName))) null else cursor
                .getDouble(cursor.getColumnIndex(fieldName))))
        /**
         * Only a stored integer of exactly 1 reads as true; 0, 2 or -1 all read as false.
         */
        private fun getBoolean(cursor: Cursor, fieldName: String) = EventParam(fieldName,
            SqlValue.Boolean(cursor.getInt(cursor.getColumnIndex(fieldName))==1))
    }
}
