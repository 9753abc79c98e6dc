/*
 * Reads and writes the settings of the active project through the state manager and the projects
 * table, and hands out the app and device repositories from the factory. The project's
 * configuration is also copied into Validator's static configEntry, once at construction and again
 * on each applyConfig, so validation follows the latest stored config.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.platform.repository.ApplicationRepository
import com.eltenix.analytics.internal.platform.repository.IDeviceRepository
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue
import com.eltenix.analytics.internal.validator.Validator
import org.json.JSONObject

internal class ProjectService(private val factory: ServicesFactory) : IProjectService {
    private val projects = factory.repository("projects")

    init {
        // Set at construction, so validation has a config before any applyConfig arrives.
        Validator.configEntry = project().configuration
    }

    /**
     * Fetched anew on every call; changes persist only through save, keyed by the project's _id.
     */
    private fun project() = factory.stateManager.getActiveProject()

    private fun save(project: Project) =
        projects.update(listOf(EventParam("_id", SqlValue.Long(project.idKey))), project)

    override fun getAppData(): ApplicationRepository = factory.repositoryDI.applicationRepository

    override fun getDeviceResolution(): IDeviceRepository = factory.repositoryDI.deviceRepository

    override fun getDeviceConstants(): IDeviceRepository = factory.repositoryDI.deviceRepository

    override fun isUserCounting() = project().isUserCounting

    override fun setUserCounting(value: Boolean) {
        val project = project()
        project.isUserCounting = value
        save(project)
    }

    /**
     * Keeps only the purchases whose packageName matches this app's package.
     */
    override fun getActualPurchaseList(list: List<JSONObject>) =
        list.filter { it.optString("packageName") == getAppData().packageName }

    override fun applyConfig(config: ConfigEntry) {
        val subscriptionService = factory.subscriptionService
        // Checked against the stored config, so before it is replaced.
        if (subscriptionService.isHistoryNeedReset(config)) subscriptionService.resetHistoryMark()
        val project = project()
        project.configuration = config
        save(project)
        // Validator gets the new config only after it has been saved.
        Validator.configEntry = config
    }
}
