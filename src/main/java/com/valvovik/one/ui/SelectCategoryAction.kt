package com.valvovik.one.ui

import com.valvovik.one.data.XtreamCategory

/**
 * Always selects under the "live" section, whatever the category's origin.
 */
private class SelectCategoryAction(
    private val viewModel: MainViewModel,
    private val category: XtreamCategory
) : () -> Unit {
    override fun invoke() {
        viewModel.selectCategory("live", category)
    }
}
