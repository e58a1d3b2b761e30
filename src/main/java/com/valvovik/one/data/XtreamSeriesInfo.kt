package com.valvovik.one.data

/**
 * episodes is keyed by the season number as text, as the panel sends it.
 */
data class XtreamSeriesInfo(
    val name: String,
    val cover: String,
    val plot: String,
    val rating: String,
    val releaseDate: String,
    val seasons: List<Int>,
    val episodes: Map<String, List<XtreamEpisode>>
)
