package com.valvovik.one.data

/**
 * The Xtream Codes account in use. server always carries its scheme and no trailing slash.
 */
data class XtreamAuth(
    val success: Boolean,
    val server: String,
    val username: String,
    val password: String,
    val expireDate: String?,
    val totalUses: Int,
    val uniqueUsers: Int,
    val lastUse: String
)
