/*
 * Talks to the back end for A/B testing. receiveABConfig posts the app, device and user to
 * /config, applies the returned config and stores the user data, then notifies the listeners.
 * receiveAbBackendOffers posts the suitable experiment ids to /offer and reports one of three
 * outcomes: the assigned groups, a retry cue, or a user change. Each outcome goes to the single
 * listener set through its setter, and a later setter call replaces the earlier listener.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.core.ServicesFactory
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule

internal interface IAbTestConfigService {
    fun receiveABConfig()
    fun receiveAbBackendOffers()
    fun setConfigUpdate(listener: (ConfigEntry) -> Unit)
    fun setOnBackendUserDataUpdate(listener: (UserData) -> Unit)
    fun setOfferUpdate(listener: (List<OfferExperiment>, SuitableOffer) -> Unit)
    fun setOfferNoConnection(listener: () -> Unit)
    fun setOfferUserChanged(listener: (Exception) -> Unit)
}

/** An experiment the server gave, with the group chosen for this device. */
internal data class OfferExperiment(val id: Long, val group: Long)

/** The experiment ids an offer request asked for. */
internal class SuitableOffer(val suitableExperiments: List<Long>)

/** Requests to the back end; both block the calling thread. */
internal class AbTestConfigService(private val factory: ServicesFactory) : IAbTestConfigService {
    private var configUpdate: ((ConfigEntry) -> Unit)? = null
    private var userDataUpdate: ((UserData) -> Unit)? = null
    private var offerUpdate: ((List<OfferExperiment>, SuitableOffer) -> Unit)? = null
    private var offerNoConnection: (() -> Unit)? = null
    private var offerUserChanged: ((Exception) -> Unit)? = null

    override fun receiveABConfig() {
        val body = JSONObject()
            .put("appKey", factory.stateManager.getActiveProject().appKey)
            .put("deviceId", factory.userService.getDeviceId())
            .put("userId", factory.userService.getUserId())
            .put("country", Locale.getDefault().country)
            .put("appVersion", factory.projectService.getAppData().appVersion)
        // A null answer ends the call with no config change and no listener call.
        val answer = API.post("/config", body) ?: return
        val config = ConfigEntry.fromJson(answer)
        // Applied before the listeners run, so they see the new config already stored.
        factory.projectService.applyConfig(config)
        // A missing user object yields UserData with a null country and a null first version.
        val user = answer.optJSONObject("user") ?: JSONObject()
        val userData = UserData(user.text("country"), user.text("firstVersion"))
        factory.abTestRemoteConfigService.setUserProperties(userData)
        configUpdate?.invoke(config)
        userDataUpdate?.invoke(userData)
    }

    override fun receiveAbBackendOffers() {
        val user = factory.userService.activeUser
        val asked = factory.suitableExperimentsService.getSuitableExperiments()
        val body = JSONObject()
            .put("deviceId", factory.userService.getDeviceId())
            .put("userId", user.userId)
            .put("experiments", JSONArray(asked))
        val answer = API.post("/offer", body)
        // The active user is compared by _id after the blocking post; if it changed, the answer is
        // dropped whatever it held.
        if (factory.userService.activeUser.idKey != user.idKey) {
            offerUserChanged?.invoke(
                Exception("[A/B-Test Module] Offer refused, because the user changed during the request")
            )
        } else if (answer == null) {
            // The handler asks again: tries come a second apart, with no wait on the queue thread.
            retryTimer.schedule(1000) { offerNoConnection?.invoke() }
        } else {
            // A missing experiments array gives an empty list, which is still delivered along with
            // the ids that were asked for.
            val given = answer.optJSONArray("experiments") ?: JSONArray()
            val experiments = (0 until given.length()).map {
                val exp = given.getJSONObject(it)
                // getLong throws a JSONException when id or group is missing.
                OfferExperiment(exp.getLong("id"), exp.getLong("group"))
            }
            offerUpdate?.invoke(experiments, SuitableOffer(asked))
        }
    }

    override fun setConfigUpdate(listener: (ConfigEntry) -> Unit) {
        configUpdate = listener
    }

    override fun setOnBackendUserDataUpdate(listener: (UserData) -> Unit) {
        userDataUpdate = listener
    }

    override fun setOfferUpdate(listener: (List<OfferExperiment>, SuitableOffer) -> Unit) {
        offerUpdate = listener
    }

    override fun setOfferNoConnection(listener: () -> Unit) {
        offerNoConnection = listener
    }

    override fun setOfferUserChanged(listener: (Exception) -> Unit) {
        offerUserChanged = listener
    }

    /**
     * Maps a missing key or a JSON null to null, and any other value to getString.
     */
    private fun JSONObject.text(key: String) = if (isNull(key)) null else getString(key)

    private companion object {
        // One daemon timer thread, shared by all instances, runs the retry delays and does not
        // keep the process alive.
        val retryTimer = Timer(true)
    }
}
