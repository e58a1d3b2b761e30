/*
 * Draws one category tab as a composable that receives the current focus flag and shows the
 * category name in uppercase on a rounded background. Focus arrives on each call, while selection
 * is fixed when the tab object is built, and focus takes priority over selection in both colors.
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

internal class CategoryTab(
    private val accent: Color,
    private val isSelected: Boolean,
    private val category: XtreamCategory
) : @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(
        isFocused: Boolean
    ) {
        // Focus wins over selection: a focused tab gets the full accent, a selected but unfocused
        // one a 15% accent tint, and others no fill.
        val backgroundColor = when {
            isFocused -> accent
            isSelected -> accent.copy(alpha = 0.15f)
            else -> Color.Transparent
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    color = backgroundColor,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = category.categoryName.uppercase(),
                color = when {
                    // Black text keeps contrast against the solid accent fill of a focused tab.
                    isFocused -> Color.Black
                    isSelected -> accent
                    else -> Color.White.copy(alpha = 0.7f)
                },
                fontSize = 11.sp,
                fontWeight = if (isSelected) FontWeight.Black else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
