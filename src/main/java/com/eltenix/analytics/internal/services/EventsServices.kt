/*
 * Records analytics events and ships them. ActivityService opens and closes a session and emits a
 * start and an end event. EventsService stamps each event with the project, user and session and
 * stores it in the events table. ReportService later bundles the active project's stored events
 * into a row of the reports table and posts every pending report. An event leaves the events table
 * only after a report holding it is stored, and a report is deleted only after its post returns an
 * answer.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import org.json.JSONArray
import org.json.JSONObject

/** Session start (`ss`) and end (`ae`, with its length in seconds). */
private class SessionEvent(
    private val code: String,
    val sessionId: Long,
    val level: Int,
    val length: Long?
) : IEncodable {
    /**
     * Taken when the event object is built, so it marks the moment of start or stop, not the
     * moment of storage.
     */
    val timestamp = System.currentTimeMillis()

    override fun getCode() = code

    /**
     * putOpt drops a null length, so a start event has no length key.
     */
    override fun getJson(): String = JSONObject().put("code", code).put("timestamp", timestamp)
        .put("sessionId", sessionId).put("level", level).putOpt("length", length).toString()
}

/** A session is open from startActivity to stopActivity; its id is its start time (ms). */
internal class ActivityService(private val factory: ServicesFactory) : IActivityService {
    override var sessionId: Long? = null
        private set

    override fun startActivity() {
        // A second start while a session is open does nothing, so the first start time stays the
        // id.
        if (sessionId != null) return
        val id = System.currentTimeMillis()
        sessionId = id
        factory.eventsService.addEvent(SessionEvent("ss", id, factory.userService.userLevel, null))
    }

    override fun stopActivity() {
        val id = sessionId ?: return
        // Whole seconds, truncated: a session of 2999 ms gives length 2.
        val length = (System.currentTimeMillis() - id) / 1000
        // Added before sessionId is cleared, so the session id read while the event is stored
        // still names this session.
        factory.eventsService.addEvent(SessionEvent("ae", id, factory.userService.userLevel, length))
        sessionId = null
    }
}

internal class EventsService(private val factory: ServicesFactory) : IEventsService {
    private val events = factory.repository("events")

    override fun addEvent(event: IEncodable) {
        // When user counting is off the event is dropped: it is neither stored nor passed to the
        // event provider.
        if (!factory.projectService.isUserCounting()) return
        val stored = EventObject(
            factory.stateManager.getActiveProject().idKey,
            factory.userService.getUserId(),
            factory.activityService.sessionId,
            event.getCode(),
            event.getJson(),
            System.currentTimeMillis()
        )
        events.insert(stored)
        // The provider, if one is set, gets the stored object after the insert.
        factory.eventController.getEventProvider()?.invoke(stored)
    }
}

internal class ReportService(private val factory: ServicesFactory) : IReportService {
    private val events = factory.repository("events")
    private val reports = factory.repository("reports")
    private val identifiers = factory.repository("deviceIdentifiers")

    @Suppress("UNCHECKED_CAST")
    override fun sendBufferedEvents() {
        val controller = factory.eventController
        // Nothing is bundled or posted while report sending is disabled.
        if (!controller.isReportSendingEnable) return
        val projectId = factory.stateManager.getActiveProject().idKey
        val projectCond = listOf(EventParam("projectId", SqlValue.Long(projectId)))
        // The frozen event, if any, is left out of this report and stays in the events table.
        val frozenId = controller.getFreezedEvent()?.idKey
        val stored = (events.getAll(EventObject.columnsTypes, projectCond) as List<EventObject>)
            .filter { it.idKey != frozenId }
        // An empty batch makes no report, but older pending reports below are still posted.
        if (stored.isNotEmpty()) {
            reports.insert(Report(projectId, reportJson(projectCond, stored).toString()))
            // Events are deleted one by one by _id, only after the report row holding them has
            // been inserted.
            stored.forEach { events.delete(listOf(EventParam("_id", SqlValue.Long(it.idKey)))) }
        }
        // Each stored report of the project is posted; a null answer keeps the report for the next
        // call, and any other answer deletes it.
        for (report in reports.getAll(Report.columnsTypes, projectCond) as List<Report>) {
            if (API.post("/report", JSONObject(report.json)) != null) {
                reports.delete(listOf(EventParam("_id", SqlValue.Long(report.idKey))))
            }
        }
    }

    /**
     * Builds the report body from the events (each with its code and session), device and app
     * facts, the project's first stored identifiers row, and the experiment marker when one is
     * set. With no identifiers row, put with a null value leaves those keys out of the identifiers
     * object.
     */
    private fun reportJson(projectCond: List<EventParam>, stored: List<EventObject>): JSONObject {
        val device = factory.repositoryDI.deviceRepository
        val app = factory.repositoryDI.applicationRepository
        val ids = identifiers.getAll(DeviceIdentifiers.columnsTypes, projectCond).firstOrNull() as DeviceIdentifiers?
        val marker = factory.eventController.getExperimentMarker()
        return JSONObject()
            .put("events", JSONArray(stored.map {
                // An event's own userId (the new id of a replaced user) stands over its stored user.
                JSONObject(it.getJson()).run { put("userId", optString("userId", it.userId)) }
                    .put("code", it.getCode()).putOpt("sessionId", it.sessionId)
            }))
            .put("device", JSONObject().put("os", device.osKey).put("osVersion", device.deviceVersionKey)
                .put("model", device.model).put("manufacturer", device.manufacturer).put("language", device.language)
                .put("timezoneOffset", device.timezoneOffset).put("screenDPI", device.screenDPI)
                .put("screenInches", device.screenInches).put("screenResolution", device.screenResolution)
                .put("deviceType", device.deviceType).put("isRooted", device.isRooted)
                .put("userAgent", device.userAgent))
            .put("app", JSONObject().put("packageName", app.packageName).put("appVersion", app.appVersion)
                .put("versionCode", app.versionCode).put("installSource", app.installSource)
                .put("platformEngine", app.platformEngine).put("sdkVersionCode", app.sdkVersionCode)
                .put("sdkVersionName", app.sdkVersionName))
            .put("identifiers", JSONObject().put("deviceId", factory.userService.getDeviceId())
                .put("userId", factory.userService.getUserId()).put("advertisingId", ids?.advertisingId)
                .put("isLimitAdTrackingEnabled", ids?.isLimitAdTrackingEnabled).put("huaweiId", ids?.huaweiId)
                .put("androidId", ids?.androidId).put("odin", ids?.odin))
            .putOpt("experiment", marker?.let { JSONObject().put("id", it.idKey).put("group", it.group) })
    }
}
