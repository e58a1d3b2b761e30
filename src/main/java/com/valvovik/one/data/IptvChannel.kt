/*
 * One playable channel: display name, stream URL, optional logo and group.
 */
package com.valvovik.one.data

data class IptvChannel(
    val name: String,
    val url: String,
    val logoUrl: String? = null,
    val group: String? = null
)
