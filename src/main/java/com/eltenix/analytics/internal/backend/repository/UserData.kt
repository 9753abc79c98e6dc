package com.eltenix.analytics.internal.backend.repository

/** What the server knows of the user: the `user` object of the /config answer. */
internal data class UserData(val country: String?, var firstVersion: String?)
