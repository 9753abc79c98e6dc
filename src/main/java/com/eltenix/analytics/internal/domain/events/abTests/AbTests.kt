package com.eltenix.analytics.internal.domain.events.abTests

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.*

/** The A/B config version last applied for a project. */
internal data class AbTestsProject(val projectId: Long, var version: Long) : DbModel() {
    override fun values() = row(columnsTypes, projectId, version)

    companion object {
        val columnsTypes = columns("projectId" to ColumnTypeLong, "version" to ColumnTypeLong)
        fun init(r: SelectRecords) = AbTestsProject(r.long("projectId"), r.long("version")).apply { idKey = r.id() }
    }
}

/**
 * endDate in ms, 0 = none; audience and groups are JSON text, trigger JSON text or "" for none.
 */
internal data class AbTestsExperiment(
    val projectId: Long,
    val expId: Long,
    val isTesting: Boolean,
    val endDate: Long,
    val audience: String,
    val trigger: String,
    val groups: String
) : DbModel() {
    /**
     * projectId is a val. Experiments parsed with 0 need copy(projectId = …) to carry the real
     * project.
     */
    override fun values() = row(columnsTypes, projectId, expId, isTesting, endDate, audience, trigger, groups)

    companion object {
        val columnsTypes = columns(
            "projectId" to ColumnTypeLong,
            "expId" to ColumnTypeLong,
            "isTesting" to ColumnTypeBoolean,
            "endDate" to ColumnTypeLong,
            "audience" to ColumnTypeString,
            "trigger" to ColumnTypeString,
            "groups" to ColumnTypeString
        )
        // trigger is read as a plain string, where "" stands for no trigger, as in
        // ConfigEntry.fromJson.
        fun init(r: SelectRecords) = AbTestsExperiment(
            r.long("projectId"),
            r.long("expId"),
            r.bool("isTesting"),
            r.long("endDate"),
            r.string("audience"),
            r.string("trigger"),
            r.string("groups")
        ).apply { idKey = r.id() }
    }
}

/**
 * userId is the User's `_id`; group (column groupId: GROUP is an SQL keyword) is null until one was
 * given.
 */
internal data class AbTestsExperimentState(
    val userId: Long,
    val expId: Long,
    var refused: Boolean,
    var group: Long?
) : DbModel() {
    /**
     * group is written to the groupId column.
     */
    override fun values() = row(columnsTypes, userId, expId, refused, group)

    companion object {
        val columnsTypes = columns(
            "userId" to ColumnTypeLong,
            "expId" to ColumnTypeLong,
            "refused" to ColumnTypeBoolean,
            "groupId" to ColumnTypeLongOrNull
        )
        // longOrNull keeps an unassigned group as null rather than 0.
        fun init(r: SelectRecords) = AbTestsExperimentState(
            r.long("userId"),
            r.long("expId"),
            r.bool("refused"),
            r.longOrNull("groupId")
        ).apply { idKey = r.id() }
    }
}

/** The experiment the user takes part in and its group. */
internal data class ExperimentMarker(val idKey: Long, val group: Long)

internal data class AudienceLocalData(
    val deviceScreen: Double,
    val country: String?,
    val language: String,
    val userLevel: Int
)
