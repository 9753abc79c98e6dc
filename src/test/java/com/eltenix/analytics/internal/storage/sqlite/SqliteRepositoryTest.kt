package com.eltenix.analytics.internal.storage.sqlite

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.*
import com.eltenix.analytics.internal.domain.events.abTests.*
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.*
import com.eltenix.analytics.internal.domain.events.currencyAccrual.*
import com.eltenix.analytics.internal.domain.events.people.*
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.storage.EventParam
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqliteRepositoryTest {
    private val db = ElteNixDatabase(RuntimeEnvironment.getApplication())

    @After
    fun close() = db.close()

    @Test
    fun everyModelIsReadBackAsWritten() {
        val config = ConfigEntry.fromJson(JSONObject("""{"eventParamsCount":7,"sbsConfigVersion":2,
            "exclude":{"cb":[]},"version":3}"""))
        val parameters = mutableMapOf("a" to PeopleParameterString("x"), "e" to PeopleParameterEmpty())
        val card = PeopleCard(3, parameters, mutableListOf("a"))
        readBack("projects", Project("key", config, true), Project.columnsTypes)
        readBack("users", User(1, "u", 4, true), User.columnsTypes)
        val identifiers = DeviceIdentifiers(1, null, true, "h", "aid", "odin")
        readBack("deviceIdentifiers", identifiers, DeviceIdentifiers.columnsTypes)
        readBack("events", EventObject(1, "u", null, "ce", "{}", 5), EventObject.columnsTypes)
        readBack("reports", Report(1, "{}"), Report.columnsTypes)
        val accrual = CurrencyAccrualResource(1, "gold", 5, "shop")
        readBack("currencyAccrualResources", accrual, CurrencyAccrualResource.columnsTypes)
        readBack("levelResource", LevelResource(1, 2, "{}"), LevelResource.columnsTypes)
        readBack("paymentMarks", PaymentMark(1, "o1"), PaymentMark.columnsTypes)
        readBack("tutorialMarkEntry", TutorialMark(1, 3), TutorialMark.columnsTypes)
        readBack("peopleCards", card, PeopleCard.columnsTypes)
        readBack("sdkTools", SdkTools(1, true), SdkTools.columnsTypes)
        readBack("elteNixUuid", ElteNixUuid("id"), ElteNixUuid.columnsTypes)
        readBack("subscriptions", SubscriptionInfo(1, true), SubscriptionInfo.columnsTypes)
        readBack("abTestProject", AbTestsProject(1, 3), AbTestsProject.columnsTypes)
        val experiment = AbTestsExperiment(0, 7, false, 9, """{"minLevel":2}""", """{"code":"ce"}""", "[]")
        readBack("abTestExperiments", experiment, AbTestsExperiment.columnsTypes)
        readBack("abTestExperimentsState", AbTestsExperimentState(2, 7, true, 1), AbTestsExperimentState.columnsTypes)
        readBack("autoPurchasesMarks", AutoPurchasesMark(1, "o2"), AutoPurchasesMark.columnsTypes)
    }

    private fun readBack(table: String, model: DbModel, columns: List<SelectParameter>) {
        val repository = SqliteRepository(db, table)
        repository.insert(model)
        val read = repository.getAll(columns)
        assertEquals(table, listOf(model), read)
        assertEquals(table, model.idKey, read.single().idKey)
    }

    @Test
    fun updateAndDeleteSelectRowsByTheirConditions() {
        val users = SqliteRepository(db, "users")
        val a = User(1, "a", 1, true)
        val b = User(1, "b", 1, true)
        val c = User(2, "a", 1, true)
        listOf(a, b, c).forEach(users::insert)
        a.level = 5
        users.update(listOf(EventParam("_id", SqlValue.Long(a.idKey))), a)
        users.delete(listOf(EventParam("userId", SqlValue.String("a")), EventParam("projectId", SqlValue.Long(2)),
            EventParam("isActive", SqlValue.Boolean(true))))
        assertEquals(listOf(a, b), users.getAll(User.columnsTypes))
        assertEquals(listOf(b), users.getAll(User.columnsTypes, listOf(EventParam("userId", SqlValue.String("b")))))
    }
}
