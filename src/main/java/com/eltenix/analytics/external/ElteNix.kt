/*
 * Public entry object of the SDK: initialize builds the services factory and the analytics,
 * people, purchase and A/B logic once, then hands later work to them through QueueManager's
 * incoming queue. The purchase and A/B logic sit in two private fields. Their being non-null marks
 * the SDK as started and lets the queued public methods reach them. Setup that stores device
 * identifiers, prepares the A/B logic and reads the install referrer is queued at start, while the
 * analytics and people proxies get their logic directly. Purchase, config and experiment calls
 * each run in a queued block that falls back to a default answer and an error log when the logic
 * is absent.
 */
package com.eltenix.analytics.external

import android.app.Application
import android.content.Context
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.lifecycle.LifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.EventController
import com.eltenix.analytics.internal.modues.abtest.AbTestLogic
import com.eltenix.analytics.internal.modues.abtest.IAbTestLogic
import com.eltenix.analytics.internal.modues.analytics.AnalyticsLogic
import com.eltenix.analytics.internal.modues.analytics.AnalyticsProxy
import com.eltenix.analytics.internal.modues.analytics.IAnalyticsProxy
import com.eltenix.analytics.internal.modues.people.IPeopleLogicProxy
import com.eltenix.analytics.internal.modues.people.PeopleLogic
import com.eltenix.analytics.internal.modues.people.PeopleLogicProxy
import com.eltenix.analytics.internal.modues.purchases.IPurchases
import com.eltenix.analytics.internal.modues.purchases.PurchasesLogic
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import java.net.URLDecoder

/**
 * The SDK's start. Calls made before initialize answer defaults and log an error, as the proxies do.
 */
object ElteNix {
    /**
     * These exist from the object's creation and get their logic only in start, so the same
     * instances serve calls before and after initialize.
     */
    val analytics: IAnalyticsProxy = AnalyticsProxy()
    val people: IPeopleLogicProxy = PeopleLogicProxy()
    /**
     * Set only by start; purchases also serves as the started flag that initialize checks.
     */
    private var purchases: IPurchases? = null
    private var abTestLogic: IAbTestLogic? = null

    /** Only the first call starts the SDK; later ones do nothing. */
    fun initialize(context: Context, appKey: String, remoteConfigListener: DTDRemoteConfigListener? = null) {
        // A second call returns here without touching the existing services, so a different appKey
        // or remoteConfigListener passed later is ignored.
        if (purchases != null) return
        // The context is cast to Application because LifecycleRepository is built over one; the
        // factory also gets it, not an Activity context.
        start(context.applicationContext as Application, appKey, remoteConfigListener)
    }

    /**
     * Creates the parts over the app's stored data and joins them. The work that reads the network
     * or the database is queued first, so it runs before any call or lifecycle change. Tests call
     * it to start anew, since this object outlives each test's app.
     */
    internal fun start(application: Application, appKey: String, remoteConfigListener: DTDRemoteConfigListener?) {
        // One EventController is shared by the factory and the A/B logic.
        val eventController = EventController()
        val factory = ServicesFactory(application, appKey, eventController)
        val abTest = AbTestLogic(factory, eventController, remoteConfigListener)
        val analyticsLogic = AnalyticsLogic(factory, abTest)
        // Both fields are set before anything is queued, so every queued public call made after
        // this point finds them non-null.
        purchases = PurchasesLogic(factory)
        abTestLogic = abTest
        // Order inside the block: identifiers are stored first, callbacks are prepared before
        // startAbTestLogic, and the referrer is read last.
        QueueManager.runIncoming {
            storeDeviceIdentifiers(factory)
            abTest.prepareCallbacks()
            abTest.startAbTestLogic()
            readInstallReferrer(factory)
        }
        // The analytics proxy gets its logic and a lifecycle repository over the application;
        // people gets logic built over the same factory.
        analytics.initialize(analyticsLogic, LifecycleRepository(application))
        people.initialize(PeopleLogic(factory))
    }

    /**
     * Replaces the project's identifiers row: deleting by projectId before the insert keeps
     * repeated starts from piling up rows for one project.
     */
    private fun storeDeviceIdentifiers(factory: ServicesFactory) {
        val di = factory.repositoryDI
        // Any Google result other than AdvertisingId leaves the token null and records
        // limit-ad-tracking as false.
        val google = di.googleApiRepository.advertisingId as? GoogleAdvertisingIdResult.AdvertisingId
        val projectId = factory.stateManager.getActiveProject().idKey
        val repository = factory.repository("deviceIdentifiers")
        repository.delete(listOf(EventParam("projectId", SqlValue.Long(projectId))))
        repository.insert(
            DeviceIdentifiers(
                projectId, google?.token, google?.isLimitAdTrackingEnabled ?: false,
                di.huaweiApiRepository.advertisingId, di.deviceRepository.androidId, di.deviceRepository.ODIN
            )
        )
    }

    /** Each start asks for the install referrer until one has gone to the referrer event (`rf`). */
    private fun readInstallReferrer(factory: ServicesFactory) {
        val projectId = factory.stateManager.getActiveProject().idKey
        val repository = factory.repository("sdkTools")
        // Takes the project's first sdkTools row, or inserts a new one with isReferrerSent false,
        // so a first run always goes on to ask.
        val tools = repository.getAll(SdkTools.columnsTypes, listOf(EventParam("projectId", SqlValue.Long(projectId))))
            .firstOrNull() as SdkTools? ?: SdkTools(projectId, false).also { repository.insert(it) }
        // Once the referrer is marked sent, later starts skip the Play service connection.
        if (tools.isReferrerSent) return
        val playService = factory.repositoryDI.playServiceRepository
        playService.startInstallReferrerConnection(object : IInstallReferrerStartConnectionListener {
            override fun referrerSetupFinished(state: InstallReferrerState) {
                // Only InstallReferrerData counts as success; any other state leaves the flag
                // false, so the next start asks again, and the connection is still stopped below.
                // Example: "utm_source=x&utm_medium=y&gclid=z" reaches referrer as Source→x and
                // Medium→y, since utm drops keys outside DTDReferralProperty.
                val data = state as? InstallReferrerState.InstallReferrerData
                // The referrer call queues itself, ahead of the mark below.
                if (data != null) analytics.referrer(utm(data.installReferrer))
                QueueManager.runIncoming {
                    if (data != null) {
                        tools.isReferrerSent = true
                        // The flag is written back by the row's _id, so only this project's row
                        // changes.
                        repository.update(listOf(EventParam("_id", SqlValue.Long(tools.idKey))), tools)
                    }
                    // Stopping runs whether or not data came, and its outcomes are ignored.
                    playService.stopInstallReferrerConnection(object : IInstallReferrerStopConnectionListener {
                        override fun referrerServiceNoDefinition() {}
                        override fun referrerObjectNotExist() {}
                        override fun referrerConnectionClosed() {}
                    })
                }
            }

            // A disconnect does nothing and leaves isReferrerSent unset.
            override fun referrerServiceDisconnected() {}
        })
    }

    /** The utm values of an install referrer, a query string such as "utm_source=x&utm_medium=y". */
    private fun utm(referrer: String) = referrer.split("&").mapNotNull { part ->
        DTDReferralProperty.values().firstOrNull { part.substringBefore("=") == it.key }
            ?.let { it to URLDecoder.decode(part.substringAfter("="), "UTF-8") }
    }.toMap()

    /**
     * The method name goes into the message so the log shows which public call came too early.
     */
    private fun logNotInitialized(method: String) =
        Logger.error("In the $method method an error has occurred: The SDK is not initialized yet!")

    /**
     * Runs block on the incoming queue against purchases; block returns Unit, never null, so the
     * elvis logs only when purchases is still null.
     */
    private fun withPurchases(method: String, block: IPurchases.() -> Unit) = QueueManager.runIncoming {
        purchases?.block() ?: logNotInitialized(method)
    }

    /**
     * Each purchase call passes its arguments unchanged to the same-named IPurchases method inside
     * withPurchases.
     */
    fun autoPurchaseIsInitialized() = withPurchases("autoPurchaseIsInitialized") { autoPurchaseIsInitialized() }

    fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String) =
        withPurchases("realCurrencyPayment") { realCurrencyPayment(orderId, price, productId, currencyCode) }

    fun autoPayment(
        orderId: String, price: Double, productId: String, purchaseToken: String, currencyCode: String, paymentType: Int
    ) = withPurchases("autoPayment") {
        autoPayment(orderId, price, productId, purchaseToken, currencyCode, paymentType)
    }

    fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String) =
        withPurchases("subscriptionPayment") { subscriptionPayment(orderId, price, productId, currencyCode) }

    fun subscriptionHistory(purchaseList: List<String>) =
        withPurchases("subscriptionHistory") { subscriptionHistory(purchaseList) }

    /** The getters below answer false, or an empty config, before initialize. */
    fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) = QueueManager.runIncoming {
        // Before initialize the callback still runs, with false, and only then is the error
        // logged, so a caller waiting on it always gets an answer.
        purchases?.isNeedRestoreHistory(callBack) ?: run {
            callBack(false)
            logNotInitialized("isNeedRestoreHistory")
        }
    }

    fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) = QueueManager.runIncoming {
        purchases?.isRestoreTransactionHistoryRequired(block) ?: run {
            block(false)
            logNotInitialized("isRestoreTransactionHistoryRequired")
        }
    }

    fun getConfig(completionHandler: (Map<String, Any>) -> Unit) = QueueManager.runIncoming {
        // When no config comes back, as before initialize, the handler first gets an empty map and
        // then the error is logged.
        abTestLogic?.getConfig()?.let(completionHandler) ?: run {
            completionHandler(emptyMap())
            logNotInitialized("getConfig")
        }
    }

    /**
     * resetConfig and tryStartInvolvedExperiment only log when the A/B logic is missing; they give
     * the caller no answer.
     */
    fun resetConfig() = QueueManager.runIncoming { abTestLogic?.resetConfig() ?: logNotInitialized("resetConfig") }

    fun tryStartInvolvedExperiment() = QueueManager.runIncoming {
        abTestLogic?.tryStartInvolvedExperiment() ?: logNotInitialized("tryStartInvolvedExperiment")
    }
}
