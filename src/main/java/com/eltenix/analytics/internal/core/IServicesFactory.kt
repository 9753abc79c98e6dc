/*
 * Declares the full set of services as one interface, so logic classes take a single factory and
 * read each service they need from it. ServicesFactory is the implementation that builds them.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.abtest.IAbTestConfigService
import com.eltenix.analytics.internal.services.abtest.IAbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtest.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtest.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtest.ITaskService
import com.eltenix.analytics.internal.services.abtest.IUserConfigService
import com.eltenix.analytics.internal.services.purchases.IPurchasesService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService

/**
 * All members are read-only; the interface says nothing of when they are created, which
 * ServicesFactory decides.
 */
internal interface IServicesFactory {
    val subscriptionService: ISubscriptionService
    val activityService: IActivityService
    val purchasesService: IPurchasesService
    val userService: IUserService
    val eventsService: IEventsService
    val peopleService: IPeopleService
    val reportService: IReportService
    val projectService: IProjectService
    /**
     * The six services from here down serve A/B testing: config, remote config, involved and
     * suitable experiments, user config and tasks.
     */
    val abTestConfigService: IAbTestConfigService
    val abTestRemoteConfigService: IAbTestRemoteConfigService
    val involvedExperimentsService: IInvolvedExperimentsService
    val suitableExperimentsService: ISuitableExperimentsService
    val userConfigService: IUserConfigService
    val taskService: ITaskService
}
