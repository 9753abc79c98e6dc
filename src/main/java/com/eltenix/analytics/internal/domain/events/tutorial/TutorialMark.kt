/*
 * A tutorial step reached in a project, stored as a row; values() writes the project id and step
 * in column order, and init rebuilds the mark with the row id as idKey.
 */
package com.eltenix.analytics.internal.domain.events.tutorial

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.*

internal data class TutorialMark(val projectId: Long, val step: Int) : DbModel() {
    override fun values() = row(columnsTypes, projectId, step)

    companion object {
        val columnsTypes = columns("projectId" to ColumnTypeLong, "step" to ColumnTypeInt)
        fun init(r: SelectRecords) = TutorialMark(r.long("projectId"), r.int("step")).apply { idKey = r.id() }
    }
}
