/*
 * A report waits as a row of project id and JSON text; values() writes both in column order, and
 * init reads them back by name with the row id as idKey.
 */
package com.eltenix.analytics.internal.domain.events.reports

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.*

/** A packed report (JSON text) waiting to be sent. */
internal data class Report(val projectId: Long, val json: String) : DbModel() {
    override fun values() = row(columnsTypes, projectId, json)

    companion object {
        val columnsTypes = columns("projectId" to ColumnTypeLong, "json" to ColumnTypeString)
        fun init(r: SelectRecords) = Report(r.long("projectId"), r.string("json")).apply { idKey = r.id() }
    }
}
