/*
 * Lists the reserved people keys and finds one by its value, ignoring letter case.
 */
package com.eltenix.analytics.internal.modues.people

import kotlin.text.equals

enum class PeopleReservedKeys(val value: String) {
    Cheater("cheater"), Tester("tester");

    companion object {
        fun contains(key: String): PeopleReservedKeys? {
            return values().find { it.value.equals(key, true) }
        }
    }
}
