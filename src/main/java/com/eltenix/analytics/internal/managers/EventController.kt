/*
 * Holds shared switches for event handling in memory only: whether reports may be sent, an
 * optional event provider callback, an experiment marker and one frozen event. Each setter simply
 * replaces its field. Freezing a new event overwrites any earlier one rather than queueing it, and
 * clearFreezedEvent sets it back to null.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

internal interface IEventController {
    val isReportSendingEnable: Boolean
    fun getEventProvider(): ((EventObject) -> Unit)?
    fun setEventProvider(provider: ((EventObject) -> Unit)?)
    fun getExperimentMarker(): ExperimentMarker?
    fun setExperimentMarker(marker: ExperimentMarker?)
    /** The event held back from reports until [clearFreezedEvent]. */
    fun getFreezedEvent(): EventObject?
    fun freezeEvent(event: EventObject)
    fun clearFreezedEvent()
    fun stopReportSending()
    fun startReportSending()
}

internal class EventController : IEventController {
    /**
     * Starts true, so reports are enabled until stopReportSending is called; only
     * stopReportSending and startReportSending change it.
     */
    override var isReportSendingEnable = true
        private set
    private var provider: ((EventObject) -> Unit)? = null
    private var marker: ExperimentMarker? = null
    /**
     * Holds at most one event; null means none is frozen.
     */
    private var freezedEvent: EventObject? = null

    override fun getEventProvider() = provider
    override fun setEventProvider(provider: ((EventObject) -> Unit)?) {
        this.provider = provider
    }

    override fun getExperimentMarker() = marker
    override fun setExperimentMarker(marker: ExperimentMarker?) {
        this.marker = marker
    }

    override fun getFreezedEvent() = freezedEvent
    override fun freezeEvent(event: EventObject) {
        freezedEvent = event
    }

    override fun clearFreezedEvent() {
        freezedEvent = null
    }

    override fun stopReportSending() {
        isReportSendingEnable = false
    }

    override fun startReportSending() {
        isReportSendingEnable = true
    }
}
