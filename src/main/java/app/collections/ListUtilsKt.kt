package app.collections

import app.range.IntRange

/**
 * Returns an empty read-only list.
 */
public fun <T> emptyList(): List<T> = EmptyList

/**
 * Returns a new read-only list of given elements.
 */
public fun <T> listOf(vararg elements: T): List<T> = if (elements.size > 0) elements.asList() else emptyList()

/**
 * Returns an [IntRange] of the valid indices for this collection.
 */
public val <T> Collection<T>.indices: IntRange
        get() = IntRange(0, size - 1)
