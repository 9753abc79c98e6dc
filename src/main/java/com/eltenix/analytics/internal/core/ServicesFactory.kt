/*
 * Builds every SDK service over one SQLite database and one set of platform repositories. Each
 * service is created lazily on first read of its property and then reused. Most receive the
 * factory itself and pull the state manager, repositories and other services from it. Subscription
 * and purchase services instead get the state manager and named table repositories directly.
 * repository() turns a table name into a fresh repository over the shared database, and
 * StateManager is built at construction over the "projects" table with the app key.
 */
package com.eltenix.analytics.internal.core

import android.content.Context
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.managers.StateManager
import com.eltenix.analytics.internal.platform.repository.RepositoryDI
import com.eltenix.analytics.internal.services.ActivityService
import com.eltenix.analytics.internal.services.EventsService
import com.eltenix.analytics.internal.services.IActivityService
import com.eltenix.analytics.internal.services.IEventsService
import com.eltenix.analytics.internal.services.IPeopleService
import com.eltenix.analytics.internal.services.IProjectService
import com.eltenix.analytics.internal.services.IReportService
import com.eltenix.analytics.internal.services.IUserService
import com.eltenix.analytics.internal.services.PeopleService
import com.eltenix.analytics.internal.services.ProjectService
import com.eltenix.analytics.internal.services.ReportService
import com.eltenix.analytics.internal.services.UserService
import com.eltenix.analytics.internal.services.abtest.AbTestConfigService
import com.eltenix.analytics.internal.services.abtest.AbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtest.IAbTestConfigService
import com.eltenix.analytics.internal.services.abtest.IAbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtest.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtest.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtest.ITaskService
import com.eltenix.analytics.internal.services.abtest.IUserConfigService
import com.eltenix.analytics.internal.services.abtest.InvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtest.SuitableExperimentsService
import com.eltenix.analytics.internal.services.abtest.TaskService
import com.eltenix.analytics.internal.services.abtest.UserConfigService
import com.eltenix.analytics.internal.services.purchases.IPurchasesService
import com.eltenix.analytics.internal.services.purchases.ISubscriptionService
import com.eltenix.analytics.internal.services.purchases.PurchasesService
import com.eltenix.analytics.internal.services.purchases.SubscriptionService
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.ElteNixDatabase
import com.eltenix.analytics.internal.storage.sqlite.SqliteRepository

/**
 * Creates every service over one database; each on first use.
 */
internal class ServicesFactory(
    context: Context,
    appKey: String,
    val eventController: IEventController
) : IServicesFactory {
    /**
     * Must stay declared before stateManager: initializers run top to bottom, and repository()
     * reads database while stateManager is built.
     */
    private val database = ElteNixDatabase(context)
    /**
     * Platform sources such as advertising ids, device ids and the Play install referrer, read by
     * ElteNix at start.
     */
    val repositoryDI = RepositoryDI(context)
    val stateManager = StateManager(repository("projects"), appKey)

    /**
     * Each call makes a new SqliteRepository object over the shared database; the table name picks
     * the table.
     */
    fun repository(table: String): IRepository = SqliteRepository(database, table)

    /**
     * by lazy uses Kotlin's default synchronized mode, so the first read from any thread builds
     * the service once.
     */
    override val subscriptionService: ISubscriptionService by lazy {
        SubscriptionService(stateManager, repository("subscriptions"))
    }
    override val purchasesService: IPurchasesService by lazy {
        PurchasesService(stateManager, repository("paymentMarks"), repository("autoPurchasesMarks"))
    }
    /**
     * Passing this is fine here because the lazy body runs only after the factory is fully
     * constructed.
     */
    override val activityService: IActivityService by lazy { ActivityService(this) }
    override val userService: IUserService by lazy { UserService(this) }
    override val eventsService: IEventsService by lazy { EventsService(this) }
    override val peopleService: IPeopleService by lazy { PeopleService(this) }
    override val reportService: IReportService by lazy { ReportService(this) }
    override val projectService: IProjectService by lazy { ProjectService(this) }
    override val abTestConfigService: IAbTestConfigService by lazy { AbTestConfigService(this) }
    override val abTestRemoteConfigService: IAbTestRemoteConfigService by lazy { AbTestRemoteConfigService(this) }
    override val involvedExperimentsService: IInvolvedExperimentsService by lazy { InvolvedExperimentsService(this) }
    override val suitableExperimentsService: ISuitableExperimentsService by lazy { SuitableExperimentsService(this) }
    override val userConfigService: IUserConfigService by lazy { UserConfigService(this) }
    /**
     * The only service built with no dependencies.
     */
    override val taskService: ITaskService by lazy { TaskService() }
}
