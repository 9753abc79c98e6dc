package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.RemoverPattern
import com.eltenix.analytics.internal.storage.sqlite.SelectParameter
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/** One column value: a condition of a query or a value read from a row. */
internal data class EventParam(val name: String, val value: SqlValue)

/** Rows of one table as models. */
internal interface IRepository {
    /**
     * Empty conds select every row.
     */
    fun getAll(columns: List<SelectParameter>, conds: List<EventParam> = emptyList()): List<DbModel>
    /** Sets entry.idKey to the new row id. */
    fun insert(entry: DbModel)
    /**
     * Empty conds reach every row, for update and delete alike.
     */
    fun update(conds: List<EventParam>, entry: DbModel)
    /**
     * Each cond becomes `column = ?`, joined by SqlCommand.
     */
    fun delete(conds: List<EventParam>, pattern: RemoverPattern = RemoverPattern.Equal)
}
