/*
 * Maps each stored record to a table row: values() lists column values in the order of its
 * columnsTypes, and init() rebuilds an object from a SelectRecords by column name and copies in
 * its _id. The models cover projects, users, device identifiers, stored events, per-project SDK
 * flags and the device uuid. All but the last carry the projectId of the project they belong to.
 */
package com.eltenix.analytics.internal.domain

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.*

import org.json.JSONObject

/** A row of a table; idKey is its `_id`. */
internal abstract class DbModel {
    /**
     * This sits in the class body, not a data-class constructor, so equals, hashCode and copy
     * ignore it; a copy starts again at 0.
     */
    var idKey: Long = 0

    /** The column values written on insert and update. */
    abstract fun values(): List<EventParam>
}

/** isUserCounting: tracking allowed. configuration is stored as JSON text. */
internal data class Project(
    val appKey: String,
    var configuration: ConfigEntry,
    var isUserCounting: Boolean
) : DbModel() {
    /**
     * Stored through ConfigEntry.toJson, which omits experiments, so init reads the configuration
     * back with an empty abExperiments list.
     */
    override fun values() = row(columnsTypes, appKey, configuration.toJson(), isUserCounting)

    companion object {
        // The column order here must match the argument order in values(); adding a column means
        // changing both.
        val columnsTypes = columns(
            "appKey" to ColumnTypeString,
            "configuration" to ColumnTypeString,
            "isUserCounting" to ColumnTypeBoolean
        )
        fun init(r: SelectRecords) = Project(
            r.string("appKey"),
            ConfigEntry.fromJson(JSONObject(r.string("configuration"))),
            r.bool("isUserCounting")
        ).apply { idKey = r.id() }
    }
}

/**
 * userId is the app's id string; AbTestsExperimentState points at this row's _id instead.
 */
internal data class User(val projectId: Long, var userId: String, var level: Int, var isActive: Boolean) : DbModel() {
    override fun values() = row(columnsTypes, projectId, userId, level, isActive)

    companion object {
        val columnsTypes = columns(
            "projectId" to ColumnTypeLong,
            "userId" to ColumnTypeString,
            "level" to ColumnTypeInt,
            "isActive" to ColumnTypeBoolean
        )
        fun init(r: SelectRecords) =
            User(r.long("projectId"), r.string("userId"), r.int("level"), r.bool("isActive")).apply { idKey = r.id() }
    }
}

/**
 * Only advertisingId and huaweiId may be null; androidId and odin are written as non-null strings.
 */
internal data class DeviceIdentifiers(
    val projectId: Long,
    var advertisingId: String?,
    var isLimitAdTrackingEnabled: Boolean,
    var huaweiId: String?,
    var androidId: String,
    var odin: String
) : DbModel() {
    override fun values() =
        row(columnsTypes, projectId, advertisingId, isLimitAdTrackingEnabled, huaweiId, androidId, odin)

    companion object {
        val columnsTypes = columns(
            "projectId" to ColumnTypeLong,
            "advertisingId" to ColumnTypeStringOrNull,
            "isLimitAdTrackingEnabled" to ColumnTypeBoolean,
            "huaweiId" to ColumnTypeStringOrNull,
            "androidId" to ColumnTypeString,
            "odin" to ColumnTypeString
        )
        fun init(r: SelectRecords) = DeviceIdentifiers(
            r.long("projectId"),
            r.stringOrNull("advertisingId"),
            r.bool("isLimitAdTrackingEnabled"),
            r.stringOrNull("huaweiId"),
            r.string("androidId"),
            r.string("odin")
        ).apply { idKey = r.id() }
    }
}

/** A stored event: code and json of the IEncodable it was made from. */
internal data class EventObject(
    val projectId: Long,
    val userId: String,
    val sessionId: Long?,
    private val code: String,
    private val json: String,
    val timestamp: Long
) : DbModel(), IEncodable {
    /**
     * Returns the stored code and JSON, so an event read back from the table encodes exactly as it
     * was saved.
     */
    override fun getCode() = code
    override fun getJson() = json
    /**
     * sessionId is the one nullable column of an event.
     */
    override fun values() = row(columnsTypes, projectId, userId, sessionId, code, json, timestamp)

    companion object {
        val columnsTypes = columns(
            "projectId" to ColumnTypeLong,
            "userId" to ColumnTypeString,
            "sessionId" to ColumnTypeLongOrNull,
            "code" to ColumnTypeString,
            "json" to ColumnTypeString,
            "timestamp" to ColumnTypeLong
        )
        fun init(r: SelectRecords) = EventObject(
            r.long("projectId"),
            r.string("userId"),
            r.longOrNull("sessionId"),
            r.string("code"),
            r.string("json"),
            r.long("timestamp")
        ).apply { idKey = r.id() }
    }
}

/**
 * Read by ElteNix at start; isReferrerSent is set to true only after referrer data arrived.
 */
internal data class SdkTools(val projectId: Long, var isReferrerSent: Boolean) : DbModel() {
    override fun values() = row(columnsTypes, projectId, isReferrerSent)

    companion object {
        val columnsTypes = columns("projectId" to ColumnTypeLong, "isReferrerSent" to ColumnTypeBoolean)
        fun init(r: SelectRecords) = SdkTools(r.long("projectId"), r.bool("isReferrerSent")).apply { idKey = r.id() }
    }
}

/** The device id, stored once. */
internal data class ElteNixUuid(val uuid: String) : DbModel() {
    override fun values() = row(columnsTypes, uuid)

    companion object {
        val columnsTypes = columns("uuid" to ColumnTypeString)
        fun init(r: SelectRecords) = ElteNixUuid(r.string("uuid")).apply { idKey = r.id() }
    }
}
