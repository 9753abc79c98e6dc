/*
 * Turns an experiment marker into the remote config. It finds the experiment by marker.idKey,
 * parses its groups JSON and takes the group whose id equals marker.group. It then copies that
 * group's params into the map that getUserConfig returns until the next successful call or
 * clearRemoteConfigParameters.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import org.json.JSONArray

internal interface IUserConfigService {
    fun getUserConfig(): Map<String, Any>
    fun toRemoteConfigParameters(marker: ExperimentMarker): Boolean
    fun clearRemoteConfigParameters()
}

/** The remote config is the `params` of the group the user takes part in. */
internal class UserConfigService(private val factory: ServicesFactory) : IUserConfigService {
    private var config = mapOf<String, Any>()

    override fun getUserConfig() = config

    override fun toRemoteConfigParameters(marker: ExperimentMarker): Boolean {
        // A false result leaves the previous config untouched, both here and when no group
        // matches.
        val exp = factory.abExperiments().firstOrNull { it.expId == marker.idKey } ?: return false
        val groups = JSONArray(exp.groups)
        val group = (0 until groups.length()).map { groups.getJSONObject(it) }
            .firstOrNull { it.getLong("id") == marker.group } ?: return false
        val params = group.getJSONObject("params")
        config = params.keys().asSequence().associateWith { params.get(it) }
        return true
    }

    override fun clearRemoteConfigParameters() {
        config = emptyMap()
    }
}
