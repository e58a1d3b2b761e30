/*
 * One episode; its id and containerExtension go into the player route.
 */
package com.valvovik.one.data

data class XtreamEpisode(
    val id: String,
    val title: String,
    val containerExtension: String,
    val season: Int,
    val episodeNum: Int
)
