@file:JvmName("FontSizeManagerKt")

package com.obberex.mathapp.utils

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Размер шрифта в sp с учётом глобального масштаба
fun scaledFont(sp: Int): TextUnit = sp.sp * FontSizeManager.fontScale
