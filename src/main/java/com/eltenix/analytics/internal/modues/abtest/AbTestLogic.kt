/*
 * Runs an A/B-test flow. It refreshes the experiment config, watches incoming events for a
 * suitable experiment, and pauses report sending while it asks the backend for an offer. When the
 * offer arrives, it applies the offered group's parameters, and every outcome is reported to an
 * optional remote config listener. Two timers from taskService bound the flow: the config task
 * limits the wait for the config, and the activation task limits the wait for an offer and its
 * activation. prepareCallbacks must run first so the backend, offer and user-change results reach
 * this class. The flow's state lives in the foreground and stopped flags, the experiment marker in
 * involvedExpService, and the event provider installed on eventController, which passes each event
 * to searchSuitableExperiment.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.queue.QueueManager

/**
 * The listener may be null. Every notification goes through a safe call, so without a listener the
 * flow still runs but reports nothing, and user changes are skipped entirely in setUserIsChanged.
 */
internal class AbTestLogic(
    servicesFactory: IServicesFactory,
    private val eventController: IEventController,
    private var remoteConfigListener: DTDRemoteConfigListener?
) : IAbTestLogic {
    /**
     * Toggled by startActivity and stopActivity. Offer timeouts report a failure and restart the
     * search only while this is true.
     */
    private var isApplicationForeground: Boolean = false
    /**
     * Set only when the config timer expires. It blocks searchSuitableExperiment and
     * updateAudienceState until changeUser clears it.
     */
    private var isABLogicStopped: Boolean = false

    private val abTestConfigService = servicesFactory.abTestConfigService
    private val remoteConfigService = servicesFactory.abTestRemoteConfigService
    private val involvedExpService = servicesFactory.involvedExperimentsService
    private val suitableExpService = servicesFactory.suitableExperimentsService
    private val userConfigService = servicesFactory.userConfigService
    private val taskService = servicesFactory.taskService

    private val reportService = servicesFactory.reportService
    private val userService = servicesFactory.userService
    private val projectService = servicesFactory.projectService
    private val peopleService = servicesFactory.peopleService

    init {
        this.isApplicationForeground = true
    }

    override fun getConfig(): Map<String, Any> {
        return userConfigService.getUserConfig()
    }

    /**
     * Ids requests are turned on before the callbacks are registered, so user-id results can be
     * handled by setUsersIdsForDelete once it is set.
     */
    override fun prepareCallbacks() {
        userService.turnOnIdsRequest()
        prepareBackendCallBacks()
        offerCallBacks()
        servicesCallBacks()
    }

    /**
     * A loaded marker takes precedence over pending suitable experiments. For example, with marker
     * id 7 and suitable ids [3, 4], only [7] is marked processed before the search restarts.
     */
    override fun resetConfig() {
        val savedMarker = involvedExpService.tryLoadExperimentMarker()
        val suitableExperiments = suitableExpService.getSuitableExperiments()
        if (savedMarker != null) {
            stopAndRestart(listOf(savedMarker.idKey))
            Logger.warning("[A/B-Test Module] Involved experiment [${savedMarker.idKey}] canceled!")
        } else if (suitableExperiments.isNotEmpty()) {
            stopAndRestart(suitableExperiments)
            Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableExperiments] canceled!")
        } else {
            Logger.warning("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
        }
    }

    /**
     * The config is refreshed before the saved marker is examined. A marker whose experiment is
     * still in testing is refused and cleared unless cache testing is requested; any other marker
     * is reactivated.
     */
    override fun startAbTestLogic() {
        configActualization()
        val marker = involvedExpService.tryLoadExperimentMarker()
        if (marker == null) {
            startSearchExperiment()
        } else {
            val expID = marker.idKey
            val needCacheTesting = involvedExpService.isNeedCacheTestingExperiment()
            if (involvedExpService.isExperimentTesting(expID) && !needCacheTesting) {
                remoteConfigService.markAsRefused(listOf(expID))
                involvedExpService.clearExperimentMarker()
                startSearchExperiment()
            } else {
                tryActivateExperiment(marker)
            }
        }
    }

    /**
     * The provider is installed only when none is set and no marked experiment was found, so a
     * provider that is already present is never replaced.
     */
    override fun startActivity() {
        isApplicationForeground = true
        if (involvedExpService.isMarkedExperimentFound()) {
            return
        }
        if (eventController.getEventProvider() == null) {
            eventController.setEventProvider { event -> searchSuitableExperiment(event) }
        }
    }

    /**
     * If the activation window is still open when the app goes to the background, the pending
     * offer is abandoned. Reports resume, remote parameters are dropped, suitable experiments are
     * marked processed, and a failure is reported only when no offer marker had been cached yet.
     */
    override fun stopActivity() {
        isApplicationForeground = false
        if (taskService.getActivationTask().isTimeoutValid()) {
            taskService.getActivationTask().stopTask()
            startReportSending()
            userConfigService.clearRemoteConfigParameters()
            suitableExpService.markAsProcessed(suitableExpService.getSuitableExperiments())
            if (involvedExpService.getCacheExperimentMarker() == null) {
                remoteConfigListener?.onChanged(
                    DTDRemoteConfigChangeResult.Failure,
                    Exception("[A/B-Test Module] Offer refused, because application enter background")
                )
            }
            involvedExpService.clearExperimentMarker()
        }
        // Always cleared, so no experiment search is triggered by events while the app is in the
        // background.
        eventController.setEventProvider(null)
    }

    /**
     * Requires a marker cached by an accepted offer and no active experiment yet. The activation
     * timer is stopped first so its expiry cannot cancel the experiment that is now starting.
     */
    override fun tryStartInvolvedExperiment() {
        val marker = involvedExpService.getCacheExperimentMarker()
        if (marker == null) {
            Logger.warning("[A/B-Test Module] Current user is not involved into the experiment")
            return
        }
        if (involvedExpService.isActiveExperimentStarted()) {
            Logger.warning("[A/B-Test Module] Involved experiment is already active")
            return
        }
        taskService.getActivationTask().stopTask()
        involvedExpService.startActiveExperiment()
        involvedExpService.activateExperimentMarker()
        // Later events get the loaded marker through the event controller, and searching stops
        // because the provider is removed.
        eventController.setExperimentMarker(involvedExpService.tryLoadExperimentMarker())
        eventController.setEventProvider(null)
        startReportSending()
    }

    /**
     * All per-user state is reset before the config is refreshed, so the previous user's marker,
     * audience marks and temporary processed list do not carry over to the new user.
     */
    private fun changeUser(prevUser: User) {
        taskService.getActivationTask().stopTask()
        isABLogicStopped = false
        suitableExpService.removeAudienceCheckMarks()
        eventController.setExperimentMarker(null)
        eventController.setEventProvider(null)
        involvedExpService.cacheExperimentMarker(null)
        suitableExpService.clearTemporaryProcessedExperiments()
        involvedExpService.stopActiveExperiment()
        remoteConfigService.createExperimentState()
        suitableExpService.resetAudienceState()
        configActualization()
        val marker = involvedExpService.tryLoadExperimentMarker()
        if (marker != null) {
            tryActivateExperiment(marker)
        } else if (involvedExpService.isUserHasInvolvedGroup(prevUser)) {
            userConfigService.clearRemoteConfigParameters()
            remoteConfigListener?.onPrepareToChange()
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
            startSearchExperiment()
        } else {
            startSearchExperiment()
        }
    }

    /**
     * A hold-up time of 0.0 means no config timer runs, so this still returns true. Receipt is
     * then reported even with the timer disabled.
     */
    private fun checkConfigTaskValid(): Boolean {
        return taskService.getConfigTask().isTimeoutValid() || taskService.getConfigTask().holdUpTime == 0.0
    }

    /**
     * Expired experiments are removed and the audience is recomputed before the config is
     * requested. The timer is launched only if it is not already valid and its hold-up time is
     * positive.
     */
    private fun configActualization() {
        remoteConfigService.deleteExpiredExperiments()
        updateAudienceState(null)
        abTestConfigService.receiveABConfig()
        if (taskService.getConfigTask().isTimeoutValid()) {
            return
        }
        if (taskService.getConfigTask().holdUpTime > 0) {
            // On expiry the whole logic stops, searching and audience updates included, and the
            // listener gets a receive Failure.
            taskService.getConfigTask().launchTask {
                isABLogicStopped = true
                remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Failure)
                Logger.debug("[A/B-Test Module] ABTestLogic is stopped, because a config timer is expired")
            }
        }
    }

    /**
     * Skipped when a marker exists, because tryActivateExperiment reports the receive Success in
     * that case. This also runs only while the config timer is valid or disabled, so the result is
     * reported at most once per wait.
     */
    private fun configReceivedNotification(isExperimentsEmpty: Boolean) {
        if (involvedExpService.tryLoadExperimentMarker() != null) {
            return
        }
        if (checkConfigTaskValid()) {
            taskService.getConfigTask().stopTask()
            remoteConfigListener?.onReceived(
                if (isExperimentsEmpty) DTDRemoteConfigReceiveResult.Empty else DTDRemoteConfigReceiveResult.Success
            )
        }
    }

    private fun offerCallBacks() {
        abTestConfigService.setOfferUpdate { involvedExps, suitableExp ->
            QueueManager.runIncoming {
                // An empty list means the server refused. The suitable experiments are marked
                // refused rather than merely processed, and the search restarts.
                if (involvedExps.isEmpty()) {
                    val e = Exception("[A/B-Test Module] Server refused to conduct the experiment")
                    remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                    taskService.getActivationTask().stopTask()
                    remoteConfigService.markAsRefused(suitableExp.suitableExperiments)
                    restartSearchExperiment()
                    Logger.error("[A/B-Test Module] Suitable experiments [${suitableExp.suitableExperiments}] marked as refused")
                    return@runIncoming
                }
                // The offer arrived within the activation window, so the first involved experiment
                // is taken and its parameters are applied. The marker is only cached here;
                // tryStartInvolvedExperiment later reads this cached marker.
                if (taskService.getActivationTask().isTimeoutValid()) {
                    val exp = involvedExps.first()
                    val marker = ExperimentMarker(
                        exp.id,
                        exp.group
                    )
                    Logger.info("[A/B-Test Module] Offer accept experiment id:[${exp.id}] group:[${exp.group}]")
                    involvedExpService.cacheExperimentMarker(marker)
                    tryIntersectionParameters(marker)
                } else {
                    // A late offer while in the background is ignored, because stopActivity has
                    // already cleaned up that case.
                    if (!isApplicationForeground) {
                        return@runIncoming
                    }
                    val e = Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${taskService.getActivationTask().holdUpTime} seconds")
                    remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                    suitableExpService.markAsProcessed(suitableExp.suitableExperiments)
                    Logger.info("[A/B-Test Module] Suitable experiments [${suitableExp.suitableExperiments}] marked as refused")
                    restartSearchExperiment()
                }
            }
        }
        // With no connection, the offer request is repeated for as long as the activation window
        // stays valid. After the window closes, the suitable experiments are processed and the
        // search restarts.
        abTestConfigService.setOfferNoConnection {
            QueueManager.runIncoming {
                val suitableExperiments = suitableExpService.getSuitableExperiments()
                if (suitableExperiments.isEmpty()) {
                    return@runIncoming
                }
                if (taskService.getActivationTask().isTimeoutValid()) {
                    abTestConfigService.receiveAbBackendOffers()
                } else {
                    if (!isApplicationForeground) {
                        return@runIncoming
                    }
                    val e = Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${taskService.getActivationTask().holdUpTime} seconds")
                    remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
                    suitableExpService.markAsProcessed(suitableExperiments)
                    Logger.info("[A/B-Test Module] Suitable experiments [$suitableExperiments] marked as refused")
                    restartSearchExperiment()
                }
            }
        }
        // A user change during an offer is ignored once a marker is loaded. Otherwise the offer
        // fails and the search restarts.
        abTestConfigService.setOfferUserChanged { exception ->
            if (involvedExpService.tryLoadExperimentMarker() != null) {
                return@setOfferUserChanged
            }
            Logger.error("", exception)
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
            restartSearchExperiment()
        }
    }

    private fun prepareBackendCallBacks() {
        abTestConfigService.setConfigUpdate { config ->
            QueueManager.runIncoming {
                // This must run before the config timer is stopped on the next line, because
                // checkConfigTaskValid reads that timer. Empty is reported only when the config
                // has no experiments and none are active.
                configReceivedNotification(
                    config.abExperiments.isEmpty() && !suitableExpService.hasActiveExperiments()
                )
                taskService.getConfigTask().stopTask()

                val remoteProjectVersion = remoteConfigService.getAbTestsProjectVersion()
                val haveTestingExps = config.abExperiments.any { it.isTesting }

                // A stored project version causes the config to be applied only on a version
                // change or when any experiment is in testing. For example, stored 5 and incoming
                // 5 with no testing experiment is skipped, while incoming 6 is applied. With no
                // stored version, the config is always applied.
                if (remoteProjectVersion != null) {
                    if (remoteProjectVersion != config.version || haveTestingExps) {
                        remoteConfigService.applyRemoteConfig(config)
                        remoteConfigService.applyExperiments(config.abExperiments)
                    }
                } else {
                    remoteConfigService.applyRemoteConfig(config)
                    remoteConfigService.applyExperiments(config.abExperiments)
                }

                // The experiment state and audience are rebuilt whether or not the config was
                // applied.
                remoteConfigService.createExperimentState()
                updateAudienceState(null)
                if (involvedExpService.tryLoadExperimentMarker() != null) {
                    return@runIncoming
                }
                searchSuitableExperiment(null)
            }
        }

        abTestConfigService.setOnBackendUserDataUpdate { userData ->
            if (userData.firstVersion == null) {
                userData.firstVersion = projectService.getAppData().appVersion
            }

            updateAudienceState(userData)

            if (involvedExpService.tryLoadExperimentMarker() != null) {
                return@setOnBackendUserDataUpdate
            }
            searchSuitableExperiment(null)
        }
    }

    /**
     * The event provider is reinstalled unconditionally, and then the frozen event is released and
     * report sending resumes.
     */
    private fun restartSearchExperiment() {
        userConfigService.clearRemoteConfigParameters()
        involvedExpService.clearExperimentMarker()
        eventController.setEventProvider { event -> searchSuitableExperiment(event) }
        startReportSending()
    }

    /**
     * Returns without side effects if the logic is stopped, a marked experiment exists, report
     * sending is disabled, or nothing is suitable.
     */
    private fun searchSuitableExperiment(event: EventObject?) {
        if (isABLogicStopped) {
            return
        }
        if (involvedExpService.isMarkedExperimentFound()) {
            return
        }
        val experiments = suitableExpService.searchSuitableExperiments(event)
        if (!eventController.isReportSendingEnable || experiments.isEmpty()) {
            return
        }
        Logger.info("[A/B-Test Module] Suitable experiment is found!")
        // The event that triggered the match is handed to freezeEvent; startReportSending clears
        // it later.
        if (event != null) {
            eventController.freezeEvent(event)
        }

        // Buffered events are flushed before sending stops. The provider is then removed so no
        // further events trigger searches while the offer is pending.
        reportService.sendBufferedEvents()
        eventController.stopReportSending()
        eventController.setEventProvider(null)

        suitableExpService.addSuitableExperiments(experiments)
        // If the config wait is still open, finding an experiment counts as receiving the config,
        // so Success is reported now.
        if (taskService.getConfigTask().isTimeoutValid()) {
            taskService.getConfigTask().stopTask()
            remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        }
        remoteConfigListener?.onPrepareToChange()
        // If the activation window expires, any loaded marker's experiment is marked processed and
        // the search restarts either way.
        taskService.getActivationTask().launchTask {
            val marker = involvedExpService.tryLoadExperimentMarker()
            if (marker != null) {
                suitableExpService.markAsProcessed(listOf(marker.idKey))
                Logger.warning("[A/B-Test Module] Involved experiment [${marker.idKey}] was cancelled.\n\tReason: time is over")
            }
            restartSearchExperiment()
        }
        abTestConfigService.receiveAbBackendOffers()
    }

    private fun servicesCallBacks() {
        userService.setLevelIsChanged {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }
        // Stored experiment state is deleted for the user ids handed over by the user service.
        userService.setUsersIdsForDelete { userIds -> remoteConfigService.deleteInactiveExperimentsState(userIds) }
        peopleService.setPeopleCardIsChanged {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }
        // changeUser runs only with a listener present and when the project reports user counting.
        userService.setUserIsChanged { prevUser ->
            if (remoteConfigListener == null) return@setUserIsChanged
            if (projectService.isUserCounting()) {
                remoteConfigListener?.apply { changeUser(prevUser) }
            }
        }
    }

    /**
     * The frozen event is cleared before sending is re-enabled, and the buffer is flushed last.
     */
    private fun startReportSending() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    /**
     * An immediate search runs with no event against the current audience, and after that each
     * incoming event triggers a search.
     */
    private fun startSearchExperiment() {
        searchSuitableExperiment(null)
        eventController.setEventProvider { event -> searchSuitableExperiment(event) }
    }

    /**
     * The activation timer is stopped first so it cannot fire a second restart after this one.
     */
    private fun stopAndRestart(exp: List<Long>) {
        taskService.getActivationTask().stopTask()
        suitableExpService.markAsProcessed(exp)
        eventController.setExperimentMarker(null)
        restartSearchExperiment()
    }

    /**
     * Reports stay paused and the config timer is stopped, since a known marker counts as a
     * received config. The activation timer is started before the parameters are applied.
     */
    private fun tryActivateExperiment(marker: ExperimentMarker) {
        eventController.stopReportSending()
        taskService.getConfigTask().stopTask()

        taskService.getActivationTask().launchTask {
            // The timer body is logged as an error because the experiment was not started in time.
            // A loaded marker is marked processed, while a missing marker is only logged.
            val undefMarker = involvedExpService.tryLoadExperimentMarker()
            if (undefMarker != null) {
                Logger.error("[A/B-Test Module] Involved experiment [${undefMarker.idKey}] was cancelled.\n\tReason: time is over")
                suitableExpService.markAsProcessed(listOf(undefMarker.idKey))
            } else {
                Logger.error("[A/B-Test Module] Init activation task error: involved experiment is loose")
            }
            restartSearchExperiment()
        }

        remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        remoteConfigListener?.onPrepareToChange()
        tryIntersectionParameters(marker)
    }

    private fun tryIntersectionParameters(marker: ExperimentMarker) {
        // When the parameters cannot be mapped, the experiment is processed and the search
        // restarts before the Failure reaches the listener.
        if (userConfigService.toRemoteConfigParameters(marker)) {
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
        } else {
            val e = Exception("[A/B-Test Module] Involved experiment [${marker.idKey}] was cancelled.\n\tReason: remote configuration intersection error")
            stopAndRestart(listOf(marker.idKey))
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, e)
        }
    }

    private fun updateAudienceState(backendUserData: UserData?) {
        // While the logic is stopped, audience state is frozen at its last computed value.
        if (isABLogicStopped) return

        val people = People(
            level = userService.userLevel,
            timestamp = 0,
            peopleParameters = peopleService.getParameters(true)
        )
        val localData = AudienceLocalData(
            deviceScreen = projectService.getDeviceResolution().screenInches,
            country = remoteConfigService.getUserProperties()?.country,
            language = projectService.getDeviceConstants().language,
            userLevel = userService.userLevel
        )

        // Old check marks are removed before the active audience is recomputed from the local
        // data, the people card and any backend user data. The country is null when no user
        // properties are stored.
        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.updateActiveAudienceState(
            audienceLocalData = localData,
            people = people,
            backendUserData = backendUserData
        )
    }
}
