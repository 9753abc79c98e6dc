/*
 * Validates the arguments of the public analytics calls before events are built. Each function
 * returns the cleaned value, a small holder class, or null after logging why. Names go through
 * name's 1..64 length rule and numbers through Validator.inInterval. Maps go through clean, which
 * drops null entries and bad string keys, and then through notEmpty when a map must keep at least
 * one entry.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.validator.Validator.inInterval

/** Checks of the AnalyticsProxy arguments: the cleaned value, or null (logged) when unusable. */
internal object ValidatorRules {
    /**
     * These classes hold the cleaned arguments of calls that need more than one value.
     */
    class ReplaceUserId(val prevUserName: String, val userName: String)
    class CurrencyAccrual(val currencyName: String, val source: String)
    class VirtualCurrencyPayment(
        val purchaseId: String, val purchaseType: String, val boundedResources: Map<String, Int>
    )
    class SocialNetworkPost(val name: String, val reason: String)
    class CustomEvent(val name: String, val params: Map<String, Any>)
    class AdImpression(
        val network: String, val revenue: Double, val placement: String?, val unit: String?
    )
    class FinishProgression(
        val eventName: String, val parameters: DTDFinishProgressionEventParameters
    )

    fun notifyThatMethodExecutionWasCanceled(method: String) {
        Logger.warning("The $method method is canceled: its arguments are not valid")
    }

    fun validateUserId(method: String, userId: String) = name(method, userId)

    /**
     * from is checked first. If it fails, the function returns null before checking to, so at most
     * one error is logged.
     */
    fun validateReplaceUserId(method: String, from: String, to: String): ReplaceUserId? =
        ReplaceUserId(name(method, from) ?: return null, name(method, to) ?: return null)

    /**
     * Returns the step itself when it is 0 or more, otherwise null.
     */
    fun validateTutorial(step: Int) =
        step.takeIf { inInterval("tutorial", "step", step, 0, Int.MAX_VALUE) }

    /** An empty balance is fine; only a level out of range refuses the call. */
    fun validateLevelUp(level: Int, balances: Map<String, Long?>): Map<String, Long>? =
        if (inInterval("levelUp", "level", level, 1, Int.MAX_VALUE - 1)) {
            // Null balances are dropped here, e.g. {gold: 5, gems: null} becomes {gold: 5}.
            clean("levelUp", balances)
        } else null

    /**
     * Null keys or values are dropped, and a map left empty refuses the call.
     */
    fun validateCurrentBalance(balances: Map<String?, Long?>) =
        notEmpty("currentBalance", clean("currentBalance", balances))

    fun validateCurrencyAccrual(name: String, amount: Int, source: String): CurrencyAccrual? {
        val method = "currencyAccrual"
        // The amount must be positive. It is checked before either name.
        if (!inInterval(method, "currencyAmount", amount, 1, Int.MAX_VALUE)) return null
        val currency = name(method, name) ?: return null
        return CurrencyAccrual(currency, name(method, source) ?: return null)
    }

    fun validateVirtualCurrencyPayment(
        purchaseId: String, purchaseType: String, purchaseAmount: Int, resources: Map<String?, Int?>
    ): VirtualCurrencyPayment? {
        val method = "virtualCurrencyPayment"
        // Here zero is an allowed amount, unlike in currencyAccrual.
        if (!inInterval(method, "purchaseAmount", purchaseAmount, 0, Int.MAX_VALUE)) return null
        // Resources must keep at least one entry after null keys, null counts and bad names are
        // dropped.
        return VirtualCurrencyPayment(
            name(method, purchaseId) ?: return null,
            name(method, purchaseType) ?: return null,
            notEmpty(method, clean(method, resources)) ?: return null
        )
    }

    /**
     * The keys are not strings, so clean drops only null values. For example, a map whose only
     * value is null becomes empty and gives null.
     */
    fun validateReferrer(utmData: Map<DTDReferralProperty, String?>) =
        notEmpty("referrer", clean("referrer", utmData))

    fun validateSocialNetworkConnect(socialNetwork: String) =
        name("socialNetworkConnect", socialNetwork)

    fun validateSocialNetworkPost(socialNetwork: String, reason: String): SocialNetworkPost? =
        SocialNetworkPost(
        name("socialNetworkPost", socialNetwork) ?: return null,
        name("socialNetworkPost", reason) ?: return null
    )

    /** Parameters past Validator.configEntry.eventParamsCount are dropped. */
    fun validateCustomEvent(eventName: String, parameters: Map<String?, Any?>): CustomEvent? {
        val validName = name("customEvent", eventName) ?: return null
        // The limit is read from the config on each call. clean keeps the caller's order, so with
        // a limit of 2, parameters a, b, c keep a and b.
        val count = Validator.configEntry.eventParamsCount
        val params = clean("customEvent", parameters)
        if (params.size > count) Logger.warning("customEvent: only $count parameters are kept")
        return CustomEvent(validName, params.entries.take(count).associate { it.key to it.value })
    }

    fun validateAdImpression(
        network: String, revenue: Double, placement: String?, unit: String?
    ): AdImpression? {
        val method = "adImpression"
        // A NaN returns null without a log, while a negative revenue fails the range check with
        // one.
        if (revenue.isNaN() || !inInterval(method, "revenue", revenue, 0.0, Double.MAX_VALUE)) {
            return null
        }
        // placement and unit pass when null. When given, each must be a valid name, or the whole
        // call is refused.
        return AdImpression(
            name(method, network) ?: return null, revenue,
            placement?.let { name(method, it) ?: return null },
            unit?.let { name(method, it) ?: return null }
        )
    }

    fun validateStartProgressionEvent(
        eventName: String, parameters: DTDStartProgressionEventParameters
    ): DTDStartProgressionEventParameters? {
        val method = "startProgressionEvent"
        // Only the check matters here. The result is discarded, and the original parameters are
        // returned.
        name(method, eventName) ?: return null
        parameters.source?.let { name(method, it) ?: return null }
        // Without a difficulty the parameters come back unchanged. With one, it must be 0 or more.
        val difficulty = parameters.difficulty ?: return parameters
        return parameters.takeIf { inInterval(method, "difficulty", difficulty, 0, Int.MAX_VALUE) }
    }

    fun validateFinishProgressionEvent(
        eventName: String, parameters: DTDFinishProgressionEventParameters
    ): FinishProgression? {
        val method = "finishProgressionEvent"
        val validName = name(method, eventName) ?: return null
        val duration = parameters.duration
        // A null duration is accepted, and a negative one refuses the call.
        if (duration != null && !inInterval(method, "duration", duration, 0L, Long.MAX_VALUE)) {
            return null
        }
        return FinishProgression(validName, parameters)
    }

    /** A name, id or key: 1..64 characters. */
    fun name(method: String, value: String): String? {
        // length counts UTF-16 chars, so a character outside the basic plane counts as two.
        if (value.length in 1..64) return value
        Logger.error("In the $method method: [$value] must have 1..64 characters")
        return null
    }

    /** Drops entries with a null key or value, and string keys that are not valid names. */
    private fun <K : Any, V : Any> clean(method: String, map: Map<out K?, V?>): Map<K, V> {
        // A LinkedHashMap keeps the caller's entry order, which the custom-event limit relies on.
        val out = LinkedHashMap<K, V>()
        // A null key or value is dropped with a warning. A string key that fails name is dropped
        // with name's error. Non-string keys are kept as they are.
        map.forEach { (key, value) ->
            if (key == null || value == null) Logger.warning("$method: [$key: $value] is dropped")
            else if (key !is String || name(method, key) != null) out[key] = value
        }
        return out
    }

    private fun <M : Map<*, *>> notEmpty(method: String, map: M): M? {
        // Returns the same map, so the caller keeps its key and value types.
        if (map.isNotEmpty()) return map
        Logger.error("In the $method method: no valid entry is left")
        return null
    }
}
