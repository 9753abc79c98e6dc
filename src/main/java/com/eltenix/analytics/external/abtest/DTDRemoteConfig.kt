package com.eltenix.analytics.external.abtest

/** What an app hears about the remote config while A/B experiments are searched and joined. */
interface DTDRemoteConfigListener {
    fun onReceived(result: DTDRemoteConfigReceiveResult)
    fun onPrepareToChange()
    /**
     * error defaults to null, so a caller may leave it out, even on Failure.
     */
    fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception? = null)
}

enum class DTDRemoteConfigReceiveResult { Success, Failure, Empty }

enum class DTDRemoteConfigChangeResult { Success, Failure }
