/*
 * Resolves an index's key by passing items[index] to the key function.
 */
package com.valvovik.one.ui

internal class UnifiedPlayerItemKeyLookup(
    private val key: ((Any?) -> Any?),
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
