/*
 * Holds one global font scale in Compose state, so composables reading fontScale, directly or
 * through scaledFont, recompose whenever it is set.
 */
@file:JvmName("FontSizeManagerKt")

package com.obberex.mathapp.utils

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object FontSizeManager {
    private val fontScaleState = mutableStateOf(1f)

    var fontScale: Float
        get() = fontScaleState.value
        set(value) {
            fontScaleState.value = value
        }
}

// Tamaño de letra en sp según la escala global
fun scaledFont(sp: Int): TextUnit = sp.sp * FontSizeManager.fontScale
