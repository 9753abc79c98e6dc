/*
 * The A/B test operations other modules call, such as reading the config and following activity
 * start and stop.
 */
package com.eltenix.analytics.internal.modues.abtest

internal interface IAbTestLogic {
    fun getConfig(): Map<String, Any>
    fun prepareCallbacks()
    fun resetConfig()
    fun startAbTestLogic()
    fun startActivity()
    fun stopActivity()
    fun tryStartInvolvedExperiment()
}
