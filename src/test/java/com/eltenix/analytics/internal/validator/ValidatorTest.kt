package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.backend.ConfigEntry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidatorTest {
    @Before
    fun setUp() {
        Validator.configEntry =
            ConfigEntry(2, 1L, mapOf("ce" to listOf("debug"), "cb" to emptyList()), false, 1L, emptyList())
    }

    @After
    fun tearDown() {
        Validator.configEntry = ConfigEntry.setDefaultConfiguration()
    }

    @Test
    fun unusableArgumentsAreRefused() {
        assertNull(ValidatorRules.validateUserId("setUserId", ""))
        assertNull(ValidatorRules.validateSocialNetworkConnect("x".repeat(65)))
        assertNull(ValidatorRules.validateCurrencyAccrual("gold", 0, "shop"))
        assertNull(ValidatorRules.validateAdImpression("net", Double.NaN, null, null))
        assertNull(ValidatorRules.validateLevelUp(0, mapOf("gold" to 1L)))
        assertNull(ValidatorRules.validateVirtualCurrencyPayment("id", "type", 1, mapOf(null to 1, "gold" to null)))
    }

    @Test
    fun customEventDropsNullEntriesAndCutsToTheConfigCount() {
        val params = mapOf("a" to 1, null to 2, "b" to null, "c" to 3, "d" to 4)
        val event = ValidatorRules.validateCustomEvent("shop", params)!!
        assertEquals(mapOf("a" to 1, "c" to 3), event.params)
    }
}
