/*
 * Marks a parameter with no value; fromJson creates it for JSON null.
 */
package com.eltenix.analytics.internal.domain.events.people

data class PeopleParameterEmpty(var value: Any? = null) : PeopleParameter()
