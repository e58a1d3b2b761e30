/*
 * Adapts a per-stream key function into an index-based key lookup over a fixed list.
 */
package com.valvovik.one.ui

import com.valvovik.one.data.XtreamStream

internal class LiveTvItemKey(
    private val key: (XtreamStream) -> Any,
    private val items: List<XtreamStream>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
