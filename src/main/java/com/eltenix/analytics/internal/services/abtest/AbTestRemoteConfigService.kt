/*
 * Stores A/B-test data in three tables: one version row per project, the project's experiments,
 * and each user's state per experiment. The top-level helpers read the active project's
 * experiments and a user's states and save a state by its _id, so other services run the same
 * queries. The service replaces the experiment list wholesale, adds missing states, prunes expired
 * experiments with their states, deletes the states of given users, and flags refusals. User
 * properties are kept only in memory.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal interface IAbTestRemoteConfigService {
    fun getAbTestsProjectVersion(): Long?
    fun applyRemoteConfig(config: ConfigEntry)
    fun applyExperiments(experiments: List<AbTestsExperiment>)
    fun createExperimentState()
    fun deleteExpiredExperiments()
    fun deleteInactiveExperimentsState(userIds: List<Long>)
    fun markAsRefused(expIds: List<Long>)
    fun getUserProperties(): UserData?
    fun setUserProperties(userData: UserData)
}

/**
 * Builds the single-column equality condition used by every query here.
 */
private fun cond(name: String, value: Long) = listOf(EventParam(name, SqlValue.Long(value)))

private fun byId(model: DbModel) = cond("_id", model.idKey)

/** The stored experiments of the active project. */
internal fun ServicesFactory.abExperiments() = repository("abTestExperiments")
    .getAll(AbTestsExperiment.columnsTypes, cond("projectId", stateManager.getActiveProject().idKey))
    .map { it as AbTestsExperiment }

/** The experiment states of a user (by `_id`), the active one by default. */
internal fun ServicesFactory.abStates(userId: Long = userService.activeUser.idKey) =
    repository("abTestExperimentsState")
        .getAll(AbTestsExperimentState.columnsTypes, cond("userId", userId))
        .map { it as AbTestsExperimentState }

internal fun ServicesFactory.saveAbState(state: AbTestsExperimentState) =
    repository("abTestExperimentsState").update(byId(state), state)

internal class AbTestRemoteConfigService(private val factory: ServicesFactory) : IAbTestRemoteConfigService {
    private val projects = factory.repository("abTestProject")
    private val experiments = factory.repository("abTestExperiments")
    private val states = factory.repository("abTestExperimentsState")
    private var userProperties: UserData? = null

    private fun projectId() = factory.stateManager.getActiveProject().idKey

    private fun storedProject() =
        projects.getAll(AbTestsProject.columnsTypes, cond("projectId", projectId())).firstOrNull() as AbTestsProject?

    override fun getAbTestsProjectVersion() = storedProject()?.version

    override fun applyRemoteConfig(config: ConfigEntry) {
        // The first config inserts the row with its version; later configs update that row.
        val project = storedProject() ?: return projects.insert(AbTestsProject(projectId(), config.version))
        project.version = config.version
        projects.update(byId(project), project)
    }

    override fun applyExperiments(experiments: List<AbTestsExperiment>) {
        // All experiments of the project are deleted before the new list is inserted, so the table
        // then holds exactly the given list; states are left untouched.
        this.experiments.delete(cond("projectId", projectId()))
        // Each copy is bound to the active project, whatever projectId it came with.
        experiments.forEach { this.experiments.insert(it.copy(projectId = projectId())) }
    }

    /** Gives the active user a state for each stored experiment that has none yet. */
    override fun createExperimentState() {
        val userId = factory.userService.activeUser.idKey
        // E.g. with stored experiments 1, 2 and 3 and a state only for 1, new states are added for
        // 2 and 3, not refused and with no group.
        val known = factory.abStates(userId).map { it.expId }
        for (exp in factory.abExperiments()) {
            if (exp.expId !in known) states.insert(AbTestsExperimentState(userId, exp.expId, false, null))
        }
    }

    override fun deleteExpiredExperiments() {
        val now = System.currentTimeMillis()
        for (exp in factory.abExperiments()) {
            // An endDate of 0 never counts as expired; any other value is compared with the
            // current time in milliseconds.
            if (exp.endDate != 0L && exp.endDate < now) {
                experiments.delete(byId(exp))
                // States are deleted by expId for every user, not only for the active one.
                states.delete(cond("expId", exp.expId))
            }
        }
    }

    override fun deleteInactiveExperimentsState(userIds: List<Long>) {
        userIds.forEach { states.delete(cond("userId", it)) }
    }

    override fun markAsRefused(expIds: List<Long>) {
        // Only the active user's states are flagged; ids with no state are ignored.
        for (state in factory.abStates()) {
            if (state.expId in expIds) {
                state.refused = true
                factory.saveAbState(state)
            }
        }
    }

    override fun getUserProperties() = userProperties

    /** The config service keeps here the user data of the last config answer. */
    override fun setUserProperties(userData: UserData) {
        userProperties = userData
    }
}
