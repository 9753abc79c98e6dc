/*
 * Fronts the analytics logic with a layer that puts each call on QueueManager's incoming queue,
 * checks that initialize has supplied an IAnalytics, validates and filters the arguments, then
 * forwards them. The only shared state is analyticsLogic. It stays null until initialize runs, and
 * each queued task reads it when the task runs, so most calls whose task runs before initialize
 * are logged and dropped. Event methods keep one order: validation through ValidatorRules, then an
 * exclusion check in Validator keyed by a short event code, then the forward. Getters answer
 * through callbacks and fall back to fixed defaults when the logic is missing, while the proxy and
 * custom URL accessors touch API fields directly, without the queue.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

class AnalyticsProxy : IAnalyticsProxy {

    /**
     * Null until initialize. It is read inside each queued task when the task runs, not when the
     * public method is called, so the outcome depends on whether initialize has happened by the
     * time the task executes.
     */
    private var analyticsLogic: IAnalytics? = null

    /**
     * Registered by initialize. It sends foreground and background transitions through the same
     * runIncoming queue as the public calls, and does nothing while analyticsLogic is null.
     */
    private val lifecycleListener = object : ILifecycle {
        override fun onEnterForeground() {
            QueueManager.runIncoming {
                analyticsLogic?.startActivity()
            }
        }

        override fun onEnterBackground() {
            QueueManager.runIncoming {
                analyticsLogic?.stopActivity()
            }
        }
    }


    /**
     * Callers invoke it once they have found analyticsLogic to be null.
     */
    private fun logNotInitialized(method: String) {
        Logger.error(
            "In the $method method an error has occurred: The SDK is not initialized yet!",
            null
        )
    }

    /**
     * Stores the logic first, then registers the lifecycle listener. This method is not queued, so
     * the field is written on the caller's thread. Calling it again replaces the logic that later
     * tasks and lifecycle events reach.
     */
    override fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository) {
        this.analyticsLogic = analyticsLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    /**
     * Answers synchronously, outside the queue. Before initialize it returns the eventParamsCount
     * of the configuration built by ConfigEntry.setDefaultConfiguration().
     */
    override fun getCustomEventParamsCount(): Int {
        return analyticsLogic?.getCustomEventParamsCount()
            ?: ConfigEntry.setDefaultConfiguration().eventParamsCount
    }

    override fun getUserId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getUserId(completionHandler)
                ?: run {
                    completionHandler("")
                    logNotInitialized("getUserId")
                }
        }
    }

    override fun getDeviceId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getDeviceId(completionHandler) ?: run {
                completionHandler("")
                logNotInitialized("getDeviceId")
            }
        }
    }

    /**
     * validateUserId returns the accepted id or null. On null the call is cancelled with a notice
     * and the logic's setUserId is not reached.
     */
    override fun setUserId(newUserId: String) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                ValidatorRules.validateUserId(
                    "SetUserId", newUserId
                )?.let { validUserId ->
                    it.setUserId(validUserId)
                } ?: ValidatorRules.notifyThatMethodExecutionWasCanceled(
                    "SetUserId"
                )
            } ?: logNotInitialized("SetUserId")
        }
    }

    /**
     * The validator returns both ids in one object. prevUserName is passed first and userName
     * second, in the same order as fromUserId and toUserId.
     */
    override fun replaceUserId(fromUserId: String, toUserId: String) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                ValidatorRules.validateReplaceUserId(
                    "replaceUserId", fromUserId, toUserId
                )?.let { validatedIds ->
                    it.replaceUserId(
                        validatedIds.prevUserName,
                        validatedIds.userName
                    )
                } ?: ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
            } ?: logNotInitialized("replaceUserId")
        }
    }

    override fun setCurrentLevel(currentLevel: Int) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // The level must pass Validator.inInterval with bounds 1 and Int.MAX_VALUE - 1.
                // For example, 0 fails and cancels the call with a notice, while 5 is forwarded
                // unchanged.
                if (Validator.inInterval(
                        "SetCurrentLevel",
                        "The level argument value",
                        currentLevel,
                        1,
                        Int.MAX_VALUE - 1
                    )
                ) {
                    it.setCurrentLevel(currentLevel)
                } else {
                    ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
                }
            } ?: logNotInitialized("setCurrentLevel")
        }
    }

    /**
     * The default before initialize is 0, handed to the handler before the error is logged.
     */
    override fun getCurrentLevel(completionHandler: (Int) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getCurrentLevel(completionHandler) ?: run {
                completionHandler(0)
                logNotInitialized("getCurrentLevel")
            }
        }
    }

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getObfuscatedAccountId(completionHandler) ?: run {
                completionHandler("")
                logNotInitialized("getObfuscatedAccountId")
            }
        }
    }

    /**
     * Unlike the event methods, this and stopActivity do nothing before initialize and log no
     * error. They trigger the same actions as the lifecycle listener.
     */
    override fun startActivity() {
        QueueManager.runIncoming {
            analyticsLogic?.startActivity()
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            analyticsLogic?.stopActivity()
        }
    }

    override fun tutorial(step: Int) {
        QueueManager.runIncoming {
            // also returns analyticsLogic itself, so the elvis fallback runs only when the logic
            // is null, never because validation failed.
            analyticsLogic?.also {
                // A null step from validateTutorial ends the task with no forward. Otherwise the
                // validated step, not the raw argument, is both the exclusion key under tr and the
                // value sent on.
                ValidatorRules.validateTutorial(step)?.let { stepNumber ->
                    if (Validator.isExcluded("tr", stepNumber)) {
                        return@runIncoming
                    }
                    it.tutorial(stepNumber)
                }
            } ?: logNotInitialized("tutorial")
        }
    }

    override fun levelUp(level: Int, balances: Map<String, Long?>) {
        QueueManager.runIncoming {
            analyticsLogic?.also {
                // Validation runs on a copy of balances before the exclusion check, so it still
                // happens when lu is excluded. The original level is forwarded together with the
                // validated balance map.
                val validatedBalance = ValidatorRules.validateLevelUp(level, balances.toMap())
                if (Validator.isExcluded("lu", null)) {
                    return@runIncoming
                }
                validatedBalance?.let { balance ->
                    it.levelUp(level, balance)
                }
            } ?: logNotInitialized("levelUp")
        }
    }

    override fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        accrualType: DTDAccrualType
    ) {
        QueueManager.runIncoming {
            analyticsLogic?.also {
                // Only the validated currencyName and source are forwarded, while currencyAmount
                // and accrualType pass through as given. The exclusion under ca is keyed on the
                // raw source argument.
                ValidatorRules.validateCurrencyAccrual(
                    currencyName, currencyAmount, source
                )?.let { accrualParameters ->
                    if (Validator.isExcluded(
                            "ca",
                            source
                        )
                    ) {
                        return@runIncoming
                    }
                    it.currencyAccrual(
                        accrualParameters.currencyName, currencyAmount,
                        accrualParameters.source, accrualType
                    )
                }
            } ?: logNotInitialized("currencyAccrual")
        }
    }

    override fun virtualCurrencyPayment(
        purchaseId: String, purchaseType: String, purchaseAmount: Int,
        resources: Map<String?, Int?>
    ) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // A null validation result returns from the whole queued task, so the elvis to
                // logNotInitialized below is not reached. Exclusion is keyed on the raw
                // purchaseId, while the validated ids and boundedResources are forwarded with the
                // unchanged purchaseAmount.
                val validatedResources =
                    ValidatorRules.validateVirtualCurrencyPayment(
                        purchaseId,
                        purchaseType,
                        purchaseAmount,
                        resources.toMap()
                    ) ?: return@runIncoming
                if (Validator.isExcluded(
                        "vp",
                        purchaseId
                    )
                ) {
                    return@runIncoming
                }
                it.virtualCurrencyPayment(
                    validatedResources.purchaseId,
                    validatedResources.purchaseType,
                    purchaseAmount,
                    validatedResources.boundedResources
                )
            } ?: logNotInitialized("virtualCurrencyPayment")
        }
    }

    override fun referrer(utmData: Map<DTDReferralProperty, String?>) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // Validation comes before the exclusion check, which takes no key here, so an
                // excluded referrer is still validated before it is dropped.
                val validatedUts = ValidatorRules.validateReferrer(utmData)
                if (validatedUts == null) {
                    return@runIncoming
                } else if (Validator.isExcluded("rf", null)) {
                    return@runIncoming
                } else {
                    it.referrer(validatedUts)
                }
            } ?: logNotInitialized("referrer")
        }
    }

    override fun socialNetworkConnect(socialNetwork: String) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // The exclusion key is the validated network name, so it matches the value that
                // would be forwarded.
                val sNet = ValidatorRules.validateSocialNetworkConnect(socialNetwork)
                if (sNet == null) {
                    return@runIncoming
                } else if (Validator.isExcluded("sc", sNet)) {
                    return@runIncoming
                } else {
                    it.socialNetworkConnect(sNet)
                }
            } ?: logNotInitialized("socialNetworkConnect")
        }
    }

    override fun socialNetworkPost(socialNetwork: String, reason: String) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // validateSocialNetworkPost returns the name and reason together. The validated
                // name serves as the exclusion key and as the forwarded network.
                val sNet = ValidatorRules.validateSocialNetworkPost(socialNetwork, reason)
                if (sNet == null) {
                    return@runIncoming
                } else if (Validator.isExcluded("sp", sNet.name)) {
                    return@runIncoming
                } else {
                    it.socialNetworkPost(sNet.name, sNet.reason)
                }
            } ?: logNotInitialized("socialNetworkPost")
        }
    }

    override fun customEvent(eventName: String, parameters: Map<String?, Any?>) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // The exclusion check uses the raw eventName, while the forwarded name and params
                // both come from the validation result.
                val nameWithParams = ValidatorRules.validateCustomEvent(eventName, parameters)
                if (nameWithParams == null) {
                    return@runIncoming
                } else if (Validator.isExcluded("ce", eventName)) {
                    return@runIncoming
                } else {
                    it.customEvent(nameWithParams.name, nameWithParams.params)
                }
            } ?: logNotInitialized("customEvent")
        }
    }

    override fun adImpression(
        network: String,
        revenue: Double,
        placement: String?,
        unit: String?
    ) {
        QueueManager.runIncoming {
            analyticsLogic?.let {
                // All four forwarded values come from the validation result. Revenue is checked
                // only by validateAdImpression, not here, and the exclusion check takes no key.
                val impressionData =
                    ValidatorRules.validateAdImpression(network, revenue, placement, unit)
                if (impressionData == null) {
                    return@runIncoming
                } else if (Validator.isExcluded("adrv", null)) {
                    return@runIncoming
                } else {
                    it.adImpression(
                        impressionData.network,
                        impressionData.revenue, impressionData.placement, impressionData.unit
                    )
                }
            } ?: logNotInitialized("adImpression")
        }
    }

    /**
     * These four accessors skip both the queue and the initialization check and read or write the
     * shared API fields at once. The getters invoke their callback synchronously, before
     * returning.
     */
    override fun setProxyUrl(value: String) {
        API.TEST_PROXY_URL = value
    }

    override fun getProxyUrl(value: (String) -> Unit) {
        value(API.TEST_PROXY_URL)
    }

    override fun setCustomUrl(value: String) {
        API.TEST_CUSTOM_URL = value
    }

    override fun getCustomUrl(value: (String) -> Unit) {
        value(API.TEST_CUSTOM_URL)
    }

    /**
     * Before initialize nothing is stored and the value is not kept for later; only the error is
     * logged.
     */
    override fun setTrackingAvailability(value: Boolean) {
        QueueManager.runIncoming {
            analyticsLogic?.setTrackingAvailability(value) ?: run {
                logNotInitialized("setTrackingAvailability")
            }
        }
    }

    /**
     * The default before initialize is true, so callers see tracking as available until the logic
     * exists.
     */
    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getTrackingAvailability(completionHandler)
                ?: run {
                    completionHandler(true)
                    logNotInitialized("getTrackingAvailability")
                }
        }
    }

    override fun getSDKVersion(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getSDKVersion(completionHandler)
                ?: run {
                    completionHandler("")
                    logNotInitialized("getSDKVersion")
                }
        }
    }

    override fun currentBalance(balances: Map<String?, Long?>) {
        QueueManager.runIncoming {
            analyticsLogic?.also {
                // Validation runs before the exclusion check. If the check passes and the
                // validated balance is null, nothing is forwarded.
                val balance = ValidatorRules.validateCurrentBalance(balances)
                if (Validator.isExcluded("cb", null)) {
                    return@runIncoming
                } else {
                    balance?.let { bal ->
                        it.currentBalance(bal)
                    }
                }
            } ?: logNotInitialized("currentBalance")
        }
    }

    override fun startProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    ) {
        QueueManager.runIncoming {
            analyticsLogic?.also {
                // The validator gets a clone of the caller's parameters, made when the task runs,
                // rather than the object itself. Start and finish progression events share the
                // code pe, so one exclusion covers both. Here the raw eventName is forwarded with
                // the validated parameters.
                ValidatorRules.validateStartProgressionEvent(
                    eventName,
                    parameters.clone()
                )?.let { validatedParameters ->
                    if (Validator.isExcluded(
                            "pe",
                            eventName
                        )
                    ) {
                        return@runIncoming
                    } else {
                        it.startProgressionEvent(
                            eventName, validatedParameters
                        )
                    }
                }
            } ?: logNotInitialized("startProgressionEvent")
        }
    }

    override fun finishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ) {
        QueueManager.runIncoming {
            analyticsLogic?.also {
                // Unlike the start event, the forwarded event name comes from the validation
                // result, while the exclusion check still uses the raw eventName.
                ValidatorRules.validateFinishProgressionEvent(
                    eventName,
                    parameters.clone()
                )?.let { validatedData ->
                    if (Validator.isExcluded("pe", eventName)) {
                        return@runIncoming
                    } else {
                        it.finishProgressionEvent(
                            validatedData.eventName,
                            validatedData.parameters
                        )
                    }
                }
            } ?: logNotInitialized("finishProgressionEvent")
        }
    }

    /**
     * Before initialize only the error is logged, and no buffered events are sent.
     */
    override fun sendBufferedEvents() {
        QueueManager.runIncoming {
            analyticsLogic?.sendBufferedEvents()
                ?: run {
                    logNotInitialized("sendBufferedEvents")
                }
        }
    }
}
