/*
 * Gives the project for the app key, loading it from the repository once and caching it in memory.
 * If no stored project has that key, a new one with the default configuration is inserted and
 * becomes the cached one, so every later call returns that same object.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IRepository
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

internal interface IStateManager {
    fun getActiveProject(): Project
}

/**
 * Keeps the one Project of the app key; services change it in place and store it.
 */
internal class StateManager(
    private val projectsRepository: IRepository,
    private val appKey: String
) : IStateManager {
    /**
     * Null until the first getActiveProject call fills it.
     */
    private var project: Project? = null

    override fun getActiveProject(): Project = project ?: run {
        val stored = projectsRepository.getAll(
            Project.columnsTypes,
            listOf(EventParam("appKey", SqlValue.String(appKey)))
        ).firstOrNull() as Project?
        (stored ?: Project(appKey, ConfigEntry.setDefaultConfiguration(), true).also {
            projectsRepository.insert(it)
        }).also { project = it }
    }
}
