/*
 * Runs one table's queries on the shared ElteNixDatabase. getAll reads each cursor row into
 * SelectRecords and casts it to the table's model. insert stores the new row id on the model.
 * update and delete build a where-clause from their conditions through SqlCommand. Writes turn the
 * model's values() into ContentValues.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlCommand.Companion.createSelection

/** The rows of one table of the database. */
internal class SqliteRepository(private val database: ElteNixDatabase, private val table: String) : IRepository {

    override fun getAll(columns: List<SelectParameter>, conds: List<EventParam>): List<DbModel> {
        // The selection is createSelection's; the arguments are bound as the where-clauses bind them.
        database.readableDatabase.query(table, columns.map { it.columnName }.toTypedArray(), conds.createSelection(),
            where(conds, RemoverPattern.Equal).second, null, null, null).use { cursor ->
            val result = mutableListOf<DbModel>()
            // use closes the cursor even when a row fails to convert.
            while (cursor.moveToNext()) {
                result.add(SelectRecords(SqlCommand.getRecord(cursor, columns)).modelCast(table))
            }
            return result
        }
    }

    override fun insert(entry: DbModel) {
        // SQLite returns -1 when the insert fails, and that value is then stored as the id.
        entry.idKey = database.writableDatabase.insert(table, null, contentValues(entry))
    }

    override fun update(conds: List<EventParam>, entry: DbModel) {
        val (where, args) = where(conds, RemoverPattern.Equal)
        // The whole values() list is written, so every listed column is overwritten in each
        // matching row.
        database.writableDatabase.update(table, contentValues(entry), where, args)
    }

    private fun contentValues(entry: DbModel) = ContentValues().apply {
        // Nullable wrappers holding null are put as SQL NULL.
        for ((name, value) in entry.values()) when (value) {
            is SqlValue.Int -> put(name, value.anInt)
            is SqlValue.Long -> put(name, value.aLong)
            is SqlValue.Double -> put(name, value.aDouble)
            is SqlValue.Boolean -> put(name, value.aBoolean)
            is SqlValue.String -> put(name, value.string)
            is SqlValue.IntOrNull -> put(name, value.anInt)
            is SqlValue.LongOrNull -> put(name, value.aLong)
            is SqlValue.DoubleOrNull -> put(name, value.aDouble)
            is SqlValue.StringOrNull -> put(name, value.string)
        }
    }

    override fun delete(conds: List<EventParam>, pattern: RemoverPattern) {
        val (where, args) = where(conds, pattern)
        database.writableDatabase.delete(table, where, args)
    }

    private fun where(conds: List<EventParam>, pattern: RemoverPattern): Pair<String?, Array<String>> {
        val selection = StringBuilder()
        val args = mutableListOf<String>()
        conds.forEach { SqlCommand.parseWhereParameter(it, selection, args, pattern) }
        // No conditions give a null selection, which makes update and delete cover the whole
        // table; the args array is then empty.
        return (if (selection.isEmpty()) null else selection.toString()) to args.toTypedArray()
    }
}
