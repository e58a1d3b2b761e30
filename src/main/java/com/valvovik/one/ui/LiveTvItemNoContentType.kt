/*
 * The live channel list's contentType: all rows share one null type.
 */
package com.valvovik.one.ui

/**
 * Gives null for every item, whatever its value or type.
 */
internal object LiveTvItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
