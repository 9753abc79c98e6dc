/*
 * Turns purchase reports into analytics events and flushes them. realCurrencyPayment, autoPayment
 * and subscriptionPayment act only while activityService has a session id. Each one skips an
 * orderId already marked in purchasesService. Otherwise it builds the event with the user's level
 * and in-progress data, adds it, marks the orderId, generates a people event and sends buffered
 * events. Real-currency and subscription payments share one mark, so an orderId recorded by either
 * is skipped by the other. Restoring subscription history follows subscriptionService's flag.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchase
import com.eltenix.analytics.internal.domain.events.correncyPayment.RealCurrencyPayment
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionHistory
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionPayment
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.purchases.IPurchasesService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService

import org.json.JSONObject

internal class PurchasesLogic(servicesFactory: IServicesFactory) : IPurchases {
    private val subscriptionService: ISubscriptionService = servicesFactory.subscriptionService
    private val activityService: IActivityService = servicesFactory.activityService
    private val purchasesService: IPurchasesService = servicesFactory.purchasesService
    private val userService: IUserService = servicesFactory.userService
    private val eventsService: IEventsService = servicesFactory.eventsService
    private val peopleService: IPeopleService = servicesFactory.peopleService
    private val reportService: IReportService = servicesFactory.reportService
    private val projectService: IProjectService = servicesFactory.projectService

    /**
     * Set by autoPurchaseIsInitialized and never cleared here. It only changes what
     * isRestoreTransactionHistoryRequired reports.
     */
    private var autoPurchaseIsInitialized: Boolean = false

    override fun autoPurchaseIsInitialized() {
        autoPurchaseIsInitialized = true
    }

    override fun realCurrencyPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {
        // The return inside this inline let exits realCurrencyPayment itself. With no session id,
        // nothing is recorded or logged.
        activityService.sessionId?.let { sessionId ->
            if (purchasesService.isCurrencyPaymentMarked(orderId)) {
                Logger.debug("Real payment with orderId [$orderId] is already used")
                return
            }

            val event = RealCurrencyPayment(
                sessionId,
                userService.userLevel,
                price,
                orderId,
                productId,
                currencyCode,
                userService.getInProgressData()
            )

            eventsService.addEvent(event)
            // The orderId is marked only after the event is added, so a repeat call with the same
            // orderId stops at the check above.
            purchasesService.markCurrencyPayment(orderId)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        }
    }

    /**
     * Asks subscriptionService directly, whatever autoPurchaseIsInitialized says.
     */
    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        callBack(subscriptionService.isNeedRestoreHistory())
    }

    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        // Once autoPurchaseIsInitialized has been called, this answers false without asking
        // subscriptionService.
        block(
            if (autoPurchaseIsInitialized) {
                false
            } else {
                subscriptionService.isNeedRestoreHistory()
            }
        )
    }

    override fun autoPayment(
        orderId: String,
        price: Double,
        productId: String,
        purchaseToken: String,
        currencyCode: String,
        paymentType: Int
    ) {
        // Duplicates are found through a separate auto-payment mark, independent of the
        // currency-payment mark used by the other two payment methods.
        activityService.sessionId?.let { sessionId ->
            if (purchasesService.isAutoPaymentMarked(orderId)) {
                Logger.debug("An automatically tracked purchase with orderId [$orderId] is renewal")
                return
            }

            val event = AutoPurchase(
                sessionId,
                userService.userLevel,
                price,
                orderId,
                productId,
                purchaseToken,
                currencyCode,
                paymentType,
                userService.getInProgressData()
            )

            eventsService.addEvent(event)
            purchasesService.markAutoPayment(orderId)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        }
    }

    override fun subscriptionPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {

        activityService.sessionId?.let { sessionId ->
            if (purchasesService.isCurrencyPaymentMarked(orderId)) {
                Logger.debug("Subscription payment with orderId [$orderId] is renewal")
                return
            }

            val event = SubscriptionPayment(
                sessionId,
                userService.userLevel,
                price,
                orderId,
                productId,
                currencyCode,
                userService.getInProgressData()
            )

            eventsService.addEvent(event)
            purchasesService.markCurrencyPayment(orderId)
            peopleService.generatePeopleEvent(false)
            reportService.sendBufferedEvents()
        }
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        // Returns at once when subscriptionService reports that no restore is needed.
        if (!subscriptionService.isNeedRestoreHistory()) {
            return
        }
        val sessionId = activityService.sessionId
        if (sessionId != null) {
            // Each string is parsed as a JSON object. A malformed entry throws before
            // markAsSendRestoredHistory is called.
            val listJson = purchaseList.map { JSONObject(it) }
            // Called even when purchaseList is empty, in which case no event is added.
            subscriptionService.markAsSendRestoredHistory()
            val transactionList = projectService.getActualPurchaseList(listJson)
            // The emptiness check is on the raw input list, not on the transactionList returned by
            // getActualPurchaseList.
            if (purchaseList.isNotEmpty()) {
                eventsService.addEvent(SubscriptionHistory(transactionList, sessionId))
                peopleService.generatePeopleEvent(false)
                reportService.sendBufferedEvents()
            }
        } else {
            // Unlike the payment methods, a missing session is logged here, and
            // markAsSendRestoredHistory is not called.
            Logger.error("Start subscription service is failed, sessionId is lost")
        }
    }
}
