package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

/** The user card calls an app makes; methodName names the caller in log messages. */
interface IPeopleLogicProxy {
    fun initialize(peopleLogic: IPeopleLogic)
    /**
     * methodName only labels log messages; key and value are what change.
     */
    fun setValue(methodName: String, key: String, value: PeopleParameter)
    fun setReservedValue(methodName: String, key: String, value: PeopleParameter)
    fun increment(methodName: String, key: String, value: PeopleParameter)
    fun clearUser(methodName: String)
    fun getValue(methodName: String, key: String, completionHandler: (PeopleParameter?) -> Unit)
    /**
     * Each listed key is cleared, not removed.
     */
    fun unset(methodName: String, properties: List<String>)
}

/** The user card work behind PeopleLogicProxy; keys come validated. */
interface IPeopleLogic {
    fun setValue(key: String, value: PeopleParameter)
    fun increment(key: String, value: PeopleParameter)
    fun clearUser()
    fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit)
    /**
     * An empty list changes nothing.
     */
    fun unset(properties: List<String>)
}
