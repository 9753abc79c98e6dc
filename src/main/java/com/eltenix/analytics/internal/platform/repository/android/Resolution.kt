/*
 * Pairs two integer values, x and y, fixed at construction.
 */
package com.eltenix.analytics.internal.platform.repository.android

internal class Resolution(val x: Int, val y: Int)
