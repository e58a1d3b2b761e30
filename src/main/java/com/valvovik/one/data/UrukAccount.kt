/*
 * Server, credentials and expiry text for one account, plus its stats.
 */
package com.valvovik.one.data

data class UrukAccount(
    val server: String,
    val username: String,
    val password: String,
    val expire_date: String,
    val stats: UrukStats
)
