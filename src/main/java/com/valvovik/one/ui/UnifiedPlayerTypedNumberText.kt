/*
 * Draws the digits gathered in typedNumber as large, bold, accent-coloured text with fixed
 * padding. It reads typedNumber.value during composition, so each digit the key handler appends
 * recomposes this text.
 */
package com.valvovik.one.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class UnifiedPlayerTypedNumberText(
    private val accent: Color,
    private val typedNumber: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = typedNumber.value,
            modifier = Modifier.padding(horizontal = 25.dp, vertical = 8.dp),
            color = accent,
            fontSize = 40.sp,
            fontWeight = FontWeight.Black
        )
    }
}
