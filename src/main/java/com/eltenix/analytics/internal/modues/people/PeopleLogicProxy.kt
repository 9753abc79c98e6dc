/*
 * Gates each people-profile call behind an initialization check and input validation, then
 * forwards it to the IPeopleLogic passed to initialize. Each public method does its work inside
 * QueueManager.runIncoming rather than directly in the caller. Keys that match a reserved name in
 * any letter case become the enum's lowercase value. Keys excluded under "pl" are dropped before
 * they reach the logic. initialize must come first: until then calls only log an error, and
 * getValue answers null.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.PeopleValidatorRules
import com.eltenix.analytics.internal.validator.PeopleValidatorRules.ValidPeopleParameter
import com.eltenix.analytics.internal.validator.Validator

internal class PeopleLogicProxy : IPeopleLogicProxy {

    /**
     * Null until initialize runs. validateInitialization reads it to decide whether a queued call
     * goes ahead.
     */
    private var peopleLogic: IPeopleLogic? = null

    override fun initialize(peopleLogic: IPeopleLogic) {
        this.peopleLogic = peopleLogic
    }

    override fun setValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            val validPeopleParameter = validateChanges(key, value, methodName)
            ?: return@runIncoming

            peopleLogic?.setValue(
                validPeopleParameter.key,
                validPeopleParameter.peopleParameter
            )
        }
    }

    /**
     * Unlike setValue, this method does not map the key to a reserved name or check the reserved
     * value type. The exclusion check uses the key that validateSet returns.
     */
    override fun setReservedValue(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            val validPeopleParameter = PeopleValidatorRules.validateSet(
                methodName, key, value
            ) ?: return@runIncoming

            if (Validator.isExcluded("pl", validPeopleParameter.key)) return@runIncoming

            peopleLogic?.setValue(validPeopleParameter.key, validPeopleParameter.peopleParameter)
        }
    }

    override fun increment(methodName: String, key: String, value: PeopleParameter) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            val validPeopleParameter = validateChanges(key, value, methodName)
            ?: return@runIncoming

            peopleLogic?.increment(
                validPeopleParameter.key,
                validPeopleParameter.peopleParameter
            )
        }
    }

    override fun clearUser(methodName: String) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming
            peopleLogic?.clearUser()
        }
    }

    /**
     * The handler gets null when the SDK is not initialized or the key fails validation. Otherwise
     * it is handed to peopleLogic.getValue.
     */
    override fun getValue(
        methodName: String,
        key: String,
        completionHandler: (PeopleParameter?) -> Unit
    ) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) {
                completionHandler(null)
                return@runIncoming
            }

            val validatedKey = PeopleValidatorRules.validateKey(methodName, key)
            if (validatedKey == null) {
                completionHandler(null)
                return@runIncoming
            }

            // A reserved name is looked up under its canonical value, so "TESTER" searches
            // "tester".
            val keyForSearch = PeopleReservedKeys.contains(validatedKey)?.value ?: validatedKey
            peopleLogic?.getValue(keyForSearch, completionHandler)
        }
    }

    override fun unset(methodName: String, properties: List<String>) {
        QueueManager.runIncoming {
            if (!validateInitialization(methodName)) return@runIncoming

            // Reserved names are replaced in place, keeping order and duplicates. Other names pass
            // through unchanged.
            val replacedProperties = mutableListOf<String>()
            properties.forEach {
                val resolvedReservedKey = PeopleReservedKeys.contains(it)
                if (resolvedReservedKey != null) {
                    replacedProperties.add(resolvedReservedKey.value)
                } else {
                    replacedProperties.add(it)
                }
            }

            val filteredProperties = mutableListOf<String>()
            PeopleValidatorRules.validateUnset(methodName, replacedProperties)
                .forEach {
                    if (!Validator.isExcluded("pl", it)) {
                        filteredProperties.add(it)
                    }
                }

            // If validation and exclusion remove every name, peopleLogic.unset is not called.
            if (filteredProperties.isEmpty()) return@runIncoming

            peopleLogic?.unset(filteredProperties)
        }
    }

    /**
     * Returns null when a reserved key's value has the wrong type or the key is excluded.
     * Otherwise it returns whatever validateSet gives, which may itself be null.
     */
    private fun validateChanges(
        key: String,
        value: PeopleParameter,
        methodName: String
    ): ValidPeopleParameter? {
        var checkedKey = key
        // For example, "Cheater" becomes "cheater", and its value must pass
        // validateReservedValueType before validateSet runs.
        PeopleReservedKeys.contains(key)?.let { keys ->
            checkedKey = keys.value
            if (!PeopleValidatorRules.validateReservedValueType(
                    keys, value
                )
            ) return null
        }

        val validPeopleParameter = PeopleValidatorRules.validateSet(
            methodName, checkedKey, value
        )

        // This runs on the canonical key after validateSet, so an excluded key is still passed
        // through validation first.
        if (Validator.isExcluded("pl", checkedKey)) return null
        return validPeopleParameter
    }

    /**
     * Проверяет, инициализирована ли аналитика; если нет — пишет ошибку в лог
     */
    private fun validateInitialization(
        methodName: String
    ): Boolean {
        return if (peopleLogic == null) {
            Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!")
            false
        } else true
    }
}
