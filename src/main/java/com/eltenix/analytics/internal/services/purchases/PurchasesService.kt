/*
 * Records payment order ids for the active project in two separate repositories, one for auto
 * purchases and one for real currency payments, and answers whether an id is already recorded
 * there. Each mark method first calls its matching is-marked check, so a repeated order id for the
 * same project logs a warning and inserts nothing. Lookups load every stored row and filter in
 * memory by order id and project key, so the same order id can be marked once per project and once
 * per repository.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

internal class PurchasesService(
    val stateManager: IStateManager,
    private val paymentRepository: IRepository,
    private val autoPurchasesRepository: IRepository
) : IPurchasesService {

    override fun isAutoPaymentMarked(orderId: String): Boolean {
        val projectKey = stateManager.getActiveProject().idKey
        // The cast assumes getAll with these column types returns AutoPurchasesMark rows.
        return (autoPurchasesRepository.getAll(AutoPurchasesMark.columnsTypes) as List<AutoPurchasesMark>).firstOrNull {
            it.orderId == orderId && it.projectId == projectKey
        } != null
    }

    override fun isCurrencyPaymentMarked(orderId: String): Boolean {
        val projectKey = stateManager.getActiveProject().idKey
        return (paymentRepository.getAll(PaymentMark.columnsTypes) as List<PaymentMark>).firstOrNull {
            it.orderId == orderId && it.projectId == projectKey
        } != null
    }

    override fun markAutoPayment(orderId: String) {
        if (isAutoPaymentMarked(orderId)) {
            Logger.warning("Auto currency payment with same [$orderId] order id is already marked!", null)
            return
        }

        // The project is read again here, so the inserted row carries the same project key that
        // the duplicate check matched on, as long as the active project has not changed in
        // between.
        val project = stateManager.getActiveProject()

        autoPurchasesRepository.insert(
            AutoPurchasesMark(
                projectId = project.idKey,
                orderId = orderId
            )
        )
    }

    override fun markCurrencyPayment(orderId: String) {
        if (isCurrencyPaymentMarked(orderId)) {
            Logger.warning("Real currency payment with same [$orderId] order id is already marked!", null)
            return
        }

        val project = stateManager.getActiveProject()
        // Writes only to the payment repository, so an order id already marked as an auto payment
        // is still unmarked here.
        paymentRepository.insert(
            PaymentMark(
                projectId = project.idKey,
                orderId = orderId
            )
        )
    }

}
