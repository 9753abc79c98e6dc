package com.eltenix.analytics.internal.domain.events.people

sealed class PeopleParameter

internal fun PeopleParameter.toDouble(): PeopleParameterDouble {
    return when (this) {
        is PeopleParameterDouble -> PeopleParameterDouble(this.value)
        is PeopleParameterLong -> PeopleParameterDouble(this.value.toDouble())
        else -> PeopleParameterDouble(0.0)
    }
}

/**
 * A double is truncated toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
 */
internal fun PeopleParameter.toLong(): PeopleParameterLong {
    return when (this) {
        is PeopleParameterDouble -> PeopleParameterLong(this.value.toLong())
        is PeopleParameterLong -> PeopleParameterLong(this.value)
        else -> PeopleParameterLong(0)
    }
}
internal fun PeopleParameter.getValue(): Any? {
    return when (this) {
        is PeopleParameterBoolean -> this.value
        is PeopleParameterDouble -> this.value
        is PeopleParameterLong -> this.value
        is PeopleParameterString -> this.value
        is PeopleParameterEmpty -> null
    }
}
