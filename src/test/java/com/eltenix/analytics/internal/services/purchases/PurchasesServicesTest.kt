package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.storage.sqlite.ElteNixDatabase
import com.eltenix.analytics.internal.storage.sqlite.SqliteRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchasesServicesTest {
    private val db = ElteNixDatabase(RuntimeEnvironment.getApplication())

    @After
    fun close() = db.close()
    private fun state(appKey: String) = StateManager(SqliteRepository(db, "projects"), appKey)
    private fun purchases(appKey: String) =
        PurchasesService(
            state(appKey),
            SqliteRepository(db, "paymentMarks"),
            SqliteRepository(db, "autoPurchasesMarks")
        )

    @Test
    fun markIsFoundForItsProjectOnlyAndStoredOnce() {
        val first = purchases("app1")
        first.markCurrencyPayment("o1")
        first.markCurrencyPayment("o1")
        first.markAutoPayment("o2")
        assertTrue(first.isCurrencyPaymentMarked("o1"))
        assertFalse(first.isAutoPaymentMarked("o1"))
        assertTrue(first.isAutoPaymentMarked("o2"))
        assertFalse(purchases("app2").isCurrencyPaymentMarked("o1"))
        assertEquals(1, SqliteRepository(db, "paymentMarks").getAll(PaymentMark.columnsTypes).size)
    }

    @Test
    fun subscriptionRestoreMarkAndHistoryReset() {
        val state = state("app1")
        val service = SubscriptionService(state, SqliteRepository(db, "subscriptions"))
        assertTrue(service.isNeedRestoreHistory())
        service.markAsSendRestoredHistory()
        assertFalse(service.isNeedRestoreHistory())
        service.resetHistoryMark()
        assertTrue(service.isNeedRestoreHistory())
        // the reset is needed only when both versions are known and differ
        fun config(version: Long) = ConfigEntry.setDefaultConfiguration().copy(sbsConfigVersion = version)
        assertFalse(service.isHistoryNeedReset(config(4)))
        state.getActiveProject().configuration = config(3)
        assertTrue(service.isHistoryNeedReset(config(4)))
        assertFalse(service.isHistoryNeedReset(config(3)))
        assertFalse(service.isHistoryNeedReset(config(0)))
    }
}
