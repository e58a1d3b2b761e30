package com.valvovik.one.data

/**
 * Usage counters that the activation service returns with an account.
 */
data class UrukStats(
    val total_uses: Int,
    val unique_users: Int,
    val last_use: String
)
