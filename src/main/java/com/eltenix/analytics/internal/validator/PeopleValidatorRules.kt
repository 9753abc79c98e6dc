/*
 * Checks people-card input before it is stored. Keys go through the shared 1..64 character name
 * rule. Set values are refused when a Double is NaN or infinite, and reserved keys accept only
 * Boolean values. Each failed check logs an error and returns null or false.
 */
package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys

internal object PeopleValidatorRules {
    data class ValidPeopleParameter(val key: String, val peopleParameter: PeopleParameter)

    fun validateKey(methodName: String, key: String): String? = ValidatorRules.name(methodName, key)

    /** A Double must be finite: JSON has no NaN or infinity. */
    fun validateSet(
        methodName: String, key: String, value: PeopleParameter
    ): ValidPeopleParameter? {
        /**
         * The key comes back unchanged from ValidatorRules.name, so the stored key equals the
         * caller's.
         */
        val validKey = validateKey(methodName, key) ?: return null
        if (value is PeopleParameterDouble && !value.value.isFinite()) {
            Logger.error("In the $methodName method: the value of [$key] is not a finite number")
            return null
        }
        return ValidPeopleParameter(validKey, value)
    }

    /** The valid keys, each once. */
    fun validateUnset(methodName: String, properties: List<String>): List<String> =
        properties.mapNotNull { validateKey(methodName, it) }.distinct()

    /** Reserved keys take only a Boolean. */
    fun validateReservedValueType(key: PeopleReservedKeys, value: PeopleParameter): Boolean {
        // Every other parameter type, including Double, is refused with an error log.
        if (value is PeopleParameterBoolean) return true
        Logger.error("The reserved key [${key.value}] takes only a Boolean value")
        return false
    }
}
