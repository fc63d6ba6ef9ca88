/*
 * Draws four filter chips, meant to sit inside a FlowRow, for choosing a size from 1 to 4. The
 * choice is read and written through a MutableIntState that the caller owns.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.style.TextAlign
import com.obberex.mathapp.utils.scaledFont

class GroupSelectionChips(private val selectedSize: MutableIntState) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        for (i in 1..4) {
            // A value outside 1..4 leaves no chip selected; tapping the first chip, labelled Solo,
            // stores 1.
            FilterChip(
                selected = selectedSize.intValue == i,
                onClick = { selectedSize.intValue = i },
                label = {
                    Text(
                        text = if (i == 1) "Solo" else i.toString(),
                        textAlign = TextAlign.Center,
                        fontSize = scaledFont(14)
                    )
                }
            )
        }
    }
}
