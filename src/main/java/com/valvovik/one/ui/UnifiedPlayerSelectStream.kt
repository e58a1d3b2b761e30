/*
 * Selects the given stream through the view model, then stamps lastInteraction with the current
 * time.
 */
package com.valvovik.one.ui

import androidx.compose.runtime.MutableState
import com.valvovik.one.data.XtreamStream

internal class UnifiedPlayerSelectStream(
    private val mainViewModel: MainViewModel,
    private val stream: XtreamStream,
    private val lastInteraction: MutableState<Long>
): () -> Unit {
    override fun invoke() {
        mainViewModel.selectStream(stream)
        lastInteraction.value = System.currentTimeMillis()
    }
}
