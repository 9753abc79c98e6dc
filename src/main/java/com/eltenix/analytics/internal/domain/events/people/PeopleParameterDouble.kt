/*
 * Holds a floating-point people parameter; value stays mutable.
 */
package com.eltenix.analytics.internal.domain.events.people

data class PeopleParameterDouble(var value: Double) : PeopleParameter()
