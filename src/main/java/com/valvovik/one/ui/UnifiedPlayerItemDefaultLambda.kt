package com.valvovik.one.ui

/**
 * Always returns null, supplying no key or content type for an item.
 */
internal object UnifiedPlayerItemDefaultLambda: (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
