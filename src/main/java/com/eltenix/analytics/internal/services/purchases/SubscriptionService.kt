/*
 * Keeps one subscription info row per active project that records whether the restore-history
 * event has been sent, and decides from config version numbers whether that record must be reset.
 * currentSubInfo finds the project's row or creates and inserts one, so every read and update has
 * a row to work on. The mark and reset methods set or clear the flag on that row and write it
 * back, matched by its _id.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal class SubscriptionService(
    private val stateManager: IStateManager,
    private val subscriptionRepository: IRepository
) : ISubscriptionService {

    private fun currentSubInfo(): SubscriptionInfo {
        val currentProject = stateManager.getActiveProject()
        val info = (subscriptionRepository.getAll(SubscriptionInfo.columnsTypes) as List<SubscriptionInfo>).firstOrNull {
            it.projectId == currentProject.idKey
        }
        // Inserting here means the first call to any public method other than isHistoryNeedReset
        // creates the project's row as a side effect.
        return info ?: SubscriptionInfo(projectId = currentProject.idKey).also {
            subscriptionRepository.insert(it)
        }
    }

    override fun isHistoryNeedReset(config: ConfigEntry): Boolean {
        val configVersion = stateManager.getActiveProject().configuration.sbsConfigVersion
        val newVersion = config.sbsConfigVersion

        // A zero on either side never asks for a reset; for example, stored 3 and new 4 gives
        // true, while stored 0 and new 4, or 4 and 4, give false.
        return configVersion != 0L && newVersion != 0L && configVersion != newVersion
    }

    override fun isNeedRestoreHistory(): Boolean {
        val subscriptionInfo: SubscriptionInfo = currentSubInfo()
        return !subscriptionInfo.alreadySendRestoreEvent
    }

    override fun markAsSendRestoredHistory() {
        val subscriptionInfo: SubscriptionInfo = currentSubInfo()
        subscriptionInfo.alreadySendRestoreEvent = true
        // The update is matched on _id, so only this project's row is rewritten.
        subscriptionRepository.update(
            conds = listOf(EventParam("_id", SqlValue.Long(subscriptionInfo.idKey))),
            entry = subscriptionInfo
        )
    }

    override fun resetHistoryMark() {
        val subscriptionInfo: SubscriptionInfo = currentSubInfo()
        // Clearing the flag makes isNeedRestoreHistory return true again on its next call.
        subscriptionInfo.alreadySendRestoreEvent = false
        subscriptionRepository.update(
            conds = listOf(EventParam("_id", SqlValue.Long(subscriptionInfo.idKey))),
            entry = subscriptionInfo
        )
    }

}
