/*
 * When invoked as a no-argument callback, this navigates to a route chosen by comparing the type
 * with "vod".
 */
package com.valvovik.one.ui

import android.net.Uri
import androidx.navigation.NavController

import com.valvovik.one.data.XtreamStream

class SelectStreamAction(
    private val type: String,
    private val navController: NavController,
    private val stream: XtreamStream,
) : () -> Unit {
    override fun invoke() {
        if (type == "vod") {
            // The name is URI-encoded so spaces or slashes cannot split the route segments.
            navController.navigate(
                "player/${stream.streamId}/vod/${stream.containerExtension}/${Uri.encode(stream.name)}"
            )
        } else {
            navController.navigate("series_detail/${stream.streamId}")
        }
    }
}
