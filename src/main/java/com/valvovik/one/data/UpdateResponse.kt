/*
 * Update check result; the defaults mean no update, version 0, not forced.
 */
package com.valvovik.one.data

data class UpdateResponse(
    val hasUpdate: Boolean = false,
    val version: Int = 0,
    val url: String = "",
    val message: String = "",
    val force: Boolean = false
)
