/*
 * A category's id and name; data-class equality compares both fields.
 */
package com.valvovik.one.data

data class XtreamCategory(
    val categoryId: String,
    val categoryName: String
)
