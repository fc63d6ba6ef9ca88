package com.obberex.mathapp.utils

import androidx.compose.runtime.mutableStateOf

object FontSizeManager {
    /**
     * Compose state, so composables reading fontScale recompose when it changes.
     */
    private val fontScaleState = mutableStateOf(1f)

    var fontScale: Float
        get() = fontScaleState.value
        set(value) {
            fontScaleState.value = value
        }
}
