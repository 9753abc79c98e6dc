/*
 * Turns each analytics call into work on services taken from the factory. Most calls build a JSON
 * body under a short event code and hand it to the events service as an AnalyticsEvent, while
 * user, level and tracking calls go straight to the user or project service. Getters answer
 * through their completion handler at once, on the calling thread. Activity start and stop reach
 * the activity service and then the A/B test logic, and a progression is reported only when its
 * finish is paired with a start kept by the user service.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.abtest.IAbTestLogic
import com.eltenix.analytics.internal.validator.Validator
import org.json.JSONObject

/**
 * Does each analytics call through the services; values come already validated by AnalyticsProxy.
 */
internal class AnalyticsLogic(
    servicesFactory: IServicesFactory,
    private val abTestLogic: IAbTestLogic
) : IAnalytics {
    /**
     * Each service reference is read from the factory once, at construction.
     */
    private val activityService = servicesFactory.activityService
    private val userService = servicesFactory.userService
    private val eventsService = servicesFactory.eventsService
    private val peopleService = servicesFactory.peopleService
    private val reportService = servicesFactory.reportService
    private val projectService = servicesFactory.projectService

    /**
     * Puts each pair into a fresh JSONObject in the given order, so a later pair with the same
     * name replaces an earlier one. A null value leaves the name out, because JSONObject.put
     * removes the mapping for null.
     */
    private fun event(code: String, vararg fields: Pair<String, Any?>) {
        val json = JSONObject()
        fields.forEach { (name, value) -> json.put(name, value) }
        eventsService.addEvent(AnalyticsEvent(code, json))
    }

    /**
     * Read from the validator's config entry rather than from a service, so it gives whatever
     * count that entry holds at call time.
     */
    override fun getCustomEventParamsCount(): Int = Validator.configEntry.eventParamsCount

    override fun getUserId(completionHandler: (String) -> Unit) = completionHandler(userService.getUserId())

    override fun getDeviceId(completionHandler: (String) -> Unit) = completionHandler(userService.getDeviceId())

    override fun setUserId(userId: String) = userService.setUserId(userId)

    /**
     * The ru event is queued only when the user service reports that the replacement took place;
     * otherwise nothing is sent.
     */
    override fun replaceUserId(fromUserId: String, toUserId: String) {
        if (userService.replaceUserId(fromUserId, toUserId)) {
            event("ru", "prevUserId" to fromUserId, "userId" to toUserId)
        }
    }

    /**
     * The level is only stored on the user service; unlike levelUp, no event is sent.
     */
    override fun setCurrentLevel(level: Int) {
        userService.userLevel = level
    }

    override fun getCurrentLevel(completionHandler: (Int) -> Unit) = completionHandler(userService.userLevel)

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) =
        completionHandler(userService.getObfuscatedAccountId())

    /**
     * The activity service is told first and the A/B test logic second; stopActivity keeps the
     * same order.
     */
    override fun startActivity() {
        activityService.startActivity()
        abTestLogic.startActivity()
    }

    override fun stopActivity() {
        activityService.stopActivity()
        abTestLogic.stopActivity()
    }

    override fun tutorial(step: Int) = event("tr", "step" to step)

    /**
     * The lu event is queued before the stored level changes. The balances map becomes a nested
     * object, so {gold=10} is sent as {"gold":10}.
     */
    override fun levelUp(level: Int, balances: Map<String, Long>) {
        event("lu", "level" to level, "balance" to JSONObject(balances))
        userService.userLevel = level
    }

    /**
     * The accrual type is sent as the name of its enum constant.
     */
    override fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        accrualType: DTDAccrualType
    ) = event(
        "ca",
        "currency" to currencyName,
        "amount" to currencyAmount,
        "source" to source,
        "type" to accrualType.name
    )

    override fun virtualCurrencyPayment(
        purchaseId: String, purchaseType: String, purchaseAmount: Int,
        resources: Map<String, Int>
    ) = event(
        "vp", "purchaseId" to purchaseId, "purchaseType" to purchaseType,
        "purchaseAmount" to purchaseAmount, "resources" to JSONObject(resources)
    )

    /**
     * Each referral property becomes a field named by its key, so the rf body holds only the
     * properties given; an empty map sends rf with only the code and timestamp.
     */
    override fun referrer(utmData: Map<DTDReferralProperty, String>) =
        event("rf", *utmData.map { (property, value) -> property.key to value }.toTypedArray())

    override fun socialNetworkConnect(socialNetwork: String) = event("sc", "socialNetwork" to socialNetwork)

    override fun socialNetworkPost(socialNetwork: String, reason: String) =
        event("sp", "socialNetwork" to socialNetwork, "reason" to reason)

    /**
     * The parameters map is nested as one JSON object under parameters, beside the event name.
     */
    override fun customEvent(eventName: String, parameters: Map<String, Any>) =
        event("ce", "name" to eventName, "parameters" to JSONObject(parameters))

    /**
     * Example: placement null and unit "banner" give a body with network, revenue and unit but no
     * placement field.
     */
    override fun adImpression(network: String, revenue: Double, placement: String?, unit: String?) =
        event("adrv", "network" to network, "revenue" to revenue, "placement" to placement, "unit" to unit)

    /**
     * Tracking availability is kept by the project service as its user counting flag, which the
     * getter below reads.
     */
    override fun setTrackingAvailability(value: Boolean) = projectService.setUserCounting(value)

    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) =
        completionHandler(projectService.isUserCounting())

    override fun getSDKVersion(completionHandler: (String) -> Unit) = completionHandler(SdkConstraints.sdkVersion)

    override fun currentBalance(balances: Map<String, Long>) = event("cb", "balance" to JSONObject(balances))

    /**
     * Only records the start with the user service; nothing is sent until finishProgressionEvent
     * finds this name.
     */
    override fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) =
        userService.startProgression(eventName, parameters)

    /** The progression started under eventName is taken back and reported with its end; none started, none sent. */
    override fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) {
        val started = userService.finishProgression(eventName)
        if (started == null) {
            Logger.warning("Progression [$eventName] was not started")
            return
        }
        // startTime is subtracted from System.currentTimeMillis below, so it is in milliseconds.
        val (start, startTime) = started
        // A duration given by the caller is used as it stands. Otherwise elapsed whole seconds are
        // sent: a start at 10000 ms and a finish at 73500 ms give (73500 - 10000) / 1000 = 63,
        // with the remainder dropped by Long division.
        event(
            "pe", "name" to eventName, "difficulty" to start.difficulty, "source" to start.source,
            "successful" to parameters.successful,
            "duration" to (parameters.duration ?: ((System.currentTimeMillis() - startTime) / 1000))
        )
    }

    /**
     * The people event is generated first, so it is among the buffered events the report service
     * then sends.
     */
    override fun sendBufferedEvents() {
        peopleService.generatePeopleEvent(false)
        reportService.sendBufferedEvents()
    }
}
