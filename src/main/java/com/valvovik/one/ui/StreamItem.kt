/*
 * Draws one stream row as a composable invoked with the current focus flag, showing the stream
 * number, its asynchronously loaded icon and its name on one line. Selection is fixed when the
 * object is built, while focus arrives on each call. Focus takes priority in both the background
 * and the text colors, as in the category tab, but with a different tint and corner radius.
 */
package com.valvovik.one.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.valvovik.one.data.XtreamStream

internal class StreamItem(
    private val accent: Color,
    private val isSelected: Boolean,
    private val stream: XtreamStream
) : @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(
        isFocused: Boolean
    ) {
        // A focused row gets the solid accent, a selected one a 12% tint, and any other row stays
        // transparent.
        val backgroundColor = when {
            isFocused -> accent
            isSelected -> accent.copy(alpha = 0.12f)
            else -> Color.Transparent
        }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    color = backgroundColor,
                    shape = RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 35 dp width keeps icons and names aligned across rows, however many digits
            // the number has.
            Text(
                text = stream.num.toString(),
                modifier = Modifier.width(35.dp),
                color = if (isFocused) Color.Black else accent.copy(alpha = 0.4f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Black
            )
            val context = LocalContext.current
            // The icon is requested at 100 by 100 pixels with memory and disk caching, so
            // scrolling back to a row can reuse the decoded image instead of fetching it again; it
            // is drawn at 34 dp and fitted without cropping.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(stream.streamIcon)
                    .crossfade(true)
                    .size(100, 100)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.White.copy(alpha = 0.05f)),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(15.dp))
            Text(
                text = stream.name,
                color = when {
                    isFocused -> Color.Black
                    isSelected -> accent
                    else -> Color.White
                },
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
