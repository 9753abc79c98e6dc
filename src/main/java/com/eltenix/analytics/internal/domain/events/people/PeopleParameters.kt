/*
 * Three of the value kinds a people parameter can take, each wrapping one mutable value.
 */
package com.eltenix.analytics.internal.domain.events.people

data class PeopleParameterString(var value: String) : PeopleParameter()

data class PeopleParameterLong(var value: Long) : PeopleParameter()

data class PeopleParameterBoolean(var value: Boolean) : PeopleParameter()
