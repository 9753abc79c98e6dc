/*
 * Tracks the experiment group this device takes part in. The marker is rebuilt from the first
 * stored state of the active user that has a group, and a stored group is written only by
 * activateExperimentMarker. A separate in-memory flag records whether the active experiment has
 * been started; clearing the marker also resets that flag.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker

internal interface IInvolvedExperimentsService {
    fun tryLoadExperimentMarker(): ExperimentMarker?
    fun getCacheExperimentMarker(): ExperimentMarker?
    fun cacheExperimentMarker(marker: ExperimentMarker?)
    fun activateExperimentMarker()
    fun clearExperimentMarker()
    fun isMarkedExperimentFound(): Boolean
    fun isExperimentTesting(expId: Long): Boolean
    fun isNeedCacheTestingExperiment(): Boolean
    fun isActiveExperimentStarted(): Boolean
    fun startActiveExperiment()
    fun stopActiveExperiment()
    fun isUserHasInvolvedGroup(user: User): Boolean
}

/**
 * The marker of an accepted offer is cached in memory; activating it stores its group in the
 * active user's experiment state, from which later runs load it.
 */
internal class InvolvedExperimentsService(private val factory: ServicesFactory) : IInvolvedExperimentsService {
    private var cached: ExperimentMarker? = null
    private var activeStarted = false

    /**
     * The cache wins; otherwise the first stored state with a group becomes the marker and is
     * cached, so later reads skip the query.
     */
    override fun tryLoadExperimentMarker() = cached ?: factory.abStates().firstOrNull { it.group != null }
        ?.let { ExperimentMarker(it.expId, it.group!!) }?.also { cached = it }

    override fun getCacheExperimentMarker() = cached

    override fun cacheExperimentMarker(marker: ExperimentMarker?) {
        cached = marker
    }

    override fun activateExperimentMarker() {
        // Nothing is stored without a cached marker or without a state for its experiment, so
        // createExperimentState must first have given the user that state.
        val marker = cached ?: return
        val state = factory.abStates().firstOrNull { it.expId == marker.idKey } ?: return
        state.group = marker.group
        factory.saveAbState(state)
    }

    override fun clearExperimentMarker() {
        // Clears the cache, the started flag and every stored group of the active user, so
        // tryLoadExperimentMarker then finds nothing.
        cached = null
        activeStarted = false
        for (state in factory.abStates()) {
            if (state.group != null) {
                state.group = null
                factory.saveAbState(state)
            }
        }
    }

    override fun isMarkedExperimentFound() = tryLoadExperimentMarker() != null

    /**
     * True only when the experiment is stored for the active project and is flagged as testing.
     */
    override fun isExperimentTesting(expId: Long) = factory.abExperiments().any { it.expId == expId && it.isTesting }

    override fun isNeedCacheTestingExperiment() =
        factory.stateManager.getActiveProject().configuration.cacheTestingExperiment

    override fun isActiveExperimentStarted() = activeStarted

    override fun startActiveExperiment() {
        activeStarted = true
    }

    override fun stopActiveExperiment() {
        activeStarted = false
    }

    /**
     * Looks at the given user's states, not those of the active user.
     */
    override fun isUserHasInvolvedGroup(user: User) = factory.abStates(user.idKey).any { it.group != null }
}
