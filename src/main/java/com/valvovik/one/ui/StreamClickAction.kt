/*
 * Handles a click on a stream row: clicking an unselected stream selects it through the view
 * model, and clicking the stream that is already selected turns on full screen.
 */
package com.valvovik.one.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valvovik.one.data.XtreamStream

internal class StreamClickAction(
    private val stream: XtreamStream,
    private val viewModel: MainViewModel,
    private val selectedStream: State<XtreamStream?>,
    private val isFullScreen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val currentSelected = selectedStream.value
        if (currentSelected?.streamId == stream.streamId) {
            isFullScreen.value = true
        } else {
            viewModel.selectStream(stream)
        }
    }
}
