package com.valvovik.one.data

/**
 * A live channel, a movie or a series. For a series, streamId holds the series id.
 */
data class XtreamStream(
    val num: Int,
    val name: String,
    val streamType: String,
    val streamId: Int,
    val streamIcon: String,
    val categoryId: String,
    val containerExtension: String
)
