/*
 * Resolves an index's content type by passing items[index] to contentType.
 */
package com.valvovik.one.ui

internal class UnifiedPlayerItemContentTypeLookup(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
