package com.eltenix.analytics.internal.domain.events

/** An event as it is stored and sent: its code and its JSON text. */
interface IEncodable {
    /**
     * The event classes also write this code into their JSON under "code".
     */
    fun getCode(): String
    fun getJson(): String
}
