/*
 * Turns one row read from SQLite, held as a list of named values, into a domain model.
 * getEventValue looks a column up by name, and modelCast picks the model type from the table name
 * and hands the whole record to that type's init.
 */
package com.eltenix.analytics.internal.storage.sqlite

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.storage.EventParam

/**
 * Holds the column name and value pairs of a single record, in the order they were read.
 */
internal data class SelectRecords(val data: List<EventParam>){
    /**
     * Returns the value of the first entry with exactly this name, so with duplicate names the
     * earlier one wins; gives null when nothing matches or the list is empty.
     */
    fun getEventValue(name: String): SqlValue? = data.firstOrNull { it.name == name }?.value

    /**
     * Each branch tests whether the listed literal contains tableName as a substring, and the
     * first match in order wins: "abTestExperiments" stops at its own branch, while
     * "abTestExperimentsState" is not a substring of that literal and falls through to the next
     * one. A name matching no literal throws UnsupportedOperationException.
     */
    fun modelCast(tableName: String): DbModel = when {
        "projects".contains(tableName) -> Project.init(this)
        "users".contains(tableName) -> User.init(this)
        "deviceIdentifiers".contains(tableName) -> DeviceIdentifiers.init(this)
        "events".contains(tableName) -> EventObject.init(this)
        "reports".contains(tableName) -> Report.init(this)
        "currencyAccrualResources".contains(tableName) -> CurrencyAccrualResource.init(this)
        "levelResource".contains(tableName) -> LevelResource.init(this)
        "paymentMarks".contains(tableName) -> PaymentMark.init(this)
        "tutorialMarkEntry".contains(tableName) -> TutorialMark.init(this)
        "peopleCards".contains(tableName) -> PeopleCard.init(this)
        "sdkTools".contains(tableName) -> SdkTools.init(this)
        "elteNixUuid".contains(tableName) -> ElteNixUuid.init(this)
        "subscriptions".contains(tableName) -> SubscriptionInfo.init(this)
        "abTestProject".contains(tableName) -> AbTestsProject.init(this)
        "abTestExperiments".contains(tableName) -> AbTestsExperiment.init(this)
        "abTestExperimentsState".contains(tableName) -> AbTestsExperimentState.init(this)
        "autoPurchasesMarks".contains(tableName) -> AutoPurchasesMark.init(this)
        else -> throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
    }
}
