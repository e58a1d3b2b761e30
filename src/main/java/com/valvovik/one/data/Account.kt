/*
 * Stores an account code, optional expiry text and creation time in epoch milliseconds.
 */
package com.valvovik.one.data

data class Account(
    val code: String,
    val expireDate: String? = null,
    val addedDate: Long = System.currentTimeMillis()
)
