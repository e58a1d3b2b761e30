/*
 * A singleton function that ignores its item and returns null.
 */
package com.valvovik.one.ui

/**
 * Always returns null, supplying no key or content type for an item.
 */
internal object UnifiedPlayerItemNoContentType: (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
