/*
 * Packages a category selection as a no-argument callback that forwards type and category to the
 * view model.
 */
package com.valvovik.one.ui

import com.valvovik.one.data.XtreamCategory

class SelectCategoryAction(
    private val viewModel: MainViewModel,
    private val type: String,
    private val category: XtreamCategory,
) : () -> Unit {
    override fun invoke() { viewModel.selectCategory(type, category) }
}
