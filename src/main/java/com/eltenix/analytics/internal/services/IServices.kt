package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.platform.repository.ApplicationRepository
import com.eltenix.analytics.internal.platform.repository.IDeviceRepository
import org.json.JSONObject

internal interface IActivityService {
    /** Start time (ms) of the open session, null while none is open. */
    val sessionId: Long?
    fun startActivity()
    fun stopActivity()
}

internal interface IUserService {
    val activeUser: User
    /**
     * Setting the current level does nothing; a change is saved and then reported to the level
     * listener.
     */
    var userLevel: Int
    fun getUserId(): String
    /** Makes the user holding [userId] active, creating it when none does. */
    fun setUserId(userId: String)
    /** Gives the user holding [fromUserId] the id [toUserId]; false when no user holds it. */
    fun replaceUserId(fromUserId: String, toUserId: String): Boolean
    fun getDeviceId(): String
    fun getObfuscatedAccountId(): String
    fun startProgression(name: String, parameters: DTDStartProgressionEventParameters)
    /** The parameters and start time (ms) kept for [name], removed; null when none was started. */
    fun finishProgression(name: String): Pair<DTDStartProgressionEventParameters, Long>?
    fun getInProgressData(): List<String>
    /**
     * Until this is called, the user-change and deleted-ids listeners are never invoked.
     */
    fun turnOnIdsRequest()
    /**
     * The listener gets the user that was active before the change.
     */
    fun setUserIsChanged(listener: (prevUser: User) -> Unit)
    /**
     * The listener gets the `_id`s of users removed by replaceUserId.
     */
    fun setUsersIdsForDelete(listener: (userIds: List<Long>) -> Unit)
    fun setLevelIsChanged(listener: () -> Unit)
}

internal interface IEventsService {
    fun addEvent(event: IEncodable)
}

internal interface IReportService {
    fun sendBufferedEvents()
}

internal interface IPeopleService {
    fun changeParameters(parameters: Map<String, PeopleParameter>)
    fun clear()
    /** All parameters of the card, or only the changed ones. */
    fun getParameters(all: Boolean): Map<String, PeopleParameter>
    fun generatePeopleEvent(all: Boolean)
    fun setPeopleCardIsChanged(listener: () -> Unit)
}

internal interface IProjectService {
    fun getAppData(): ApplicationRepository
    fun getDeviceResolution(): IDeviceRepository
    fun getDeviceConstants(): IDeviceRepository
    /**
     * While false, addEvent drops every event.
     */
    fun isUserCounting(): Boolean
    fun setUserCounting(value: Boolean)
    /**
     * Keeps only entries whose packageName equals this app's package name.
     */
    fun getActualPurchaseList(list: List<JSONObject>): List<JSONObject>
    fun applyConfig(config: ConfigEntry)
}
