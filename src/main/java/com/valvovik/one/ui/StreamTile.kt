/*
 * Draws a stream's poster to fill its slot, with a stacked overlay that reacts to focus. The
 * poster loads asynchronously from the stream icon with a crossfade. It is cropped to fill a
 * rounded 12 dp shape over a faint white background. The overlay on top darkens the poster while
 * focused, thickens its border in the accent colour and shows the stream name. Unfocused, the
 * overlay only adds a thin faint outline.
 */
package com.valvovik.one.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.valvovik.one.data.XtreamStream

class StreamTile(
    private val stream: XtreamStream,
    private val accent: Color,
) {
    @Composable
    fun Content(isFocused: Boolean) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The clip comes before the background, so the faint white fill is also rounded and
            // shows as an empty slot until the image is drawn.
            AsyncImage(
                model        = ImageRequest.Builder(LocalContext.current).data(stream.streamIcon).crossfade(true).build(),
                contentDescription = null,
                modifier     = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.05f)),
                contentScale = ContentScale.Crop,
            )
            // Overlay that darkens and outlines the tile while it has focus
            val modifier = Modifier
                .fillMaxSize()
                .background(
                    if (isFocused) Color.Black.copy(alpha = 0.6f) else Color.Transparent,
                )
                .border(
                    width = if (isFocused) 3.dp else 1.dp,
                    color = if (isFocused) accent else Color.White.copy(alpha = 0.1f),
                    shape = RoundedCornerShape(12.dp),
                )
                .padding(8.dp)
            // Unfocused, this layer has no fill and a faint 1 dp border; focused, it is 60% black
            // with a 3 dp accent border. The 8 dp padding keeps the name clear of the border.
            Box(
                modifier = modifier,
                contentAlignment = Alignment.BottomCenter,
            ) {
                // The name is composed only while focused, so unfocused tiles show the poster
                // alone. It is centred at the bottom and limited to two lines.
                if (isFocused) {
                    Text(
                        text       = stream.name,
                        color      = Color.White,
                        fontSize   = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign  = TextAlign.Center,
                        maxLines   = 2,
                    )
                }
            }
        }
    }
}
