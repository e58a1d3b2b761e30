/*
 * Draws one category name as an upper-cased, single-line label in a rounded box that fills its
 * slot. Highlighting comes from two sources: the selection state fixed when the label is built,
 * and the focus flag passed to each Content call. Either one switches the tint, text colour and
 * font weight to the accent style.
 */
package com.valvovik.one.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvovik.one.data.XtreamCategory

class CategoryLabel(
    private val isSelected: Boolean,
    private val accent: Color,
    private val category: XtreamCategory,
) {
    @Composable
    fun Content(isFocused: Boolean) {
        // When highlighted, the fill is the accent at 15% opacity; otherwise there is no fill.
        // Background comes before padding, so the 16 dp inset is inside the tinted shape.
        val modifier = Modifier
            .fillMaxSize()
            .background(
                color = if (isSelected || isFocused)
                    accent.copy(alpha = 0.15f)
                else
                    Color.Transparent,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 16.dp)
        Box(
            modifier = modifier,
            contentAlignment = Alignment.CenterStart,
        ) {
            // Long names are cut to one line with an ellipsis, so the label height stays the same
            // whatever the name length.
            Text(
                text = category.categoryName.uppercase(),
                color = if (isSelected || isFocused) accent else Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
                fontWeight = if (isSelected || isFocused) FontWeight.Black else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
