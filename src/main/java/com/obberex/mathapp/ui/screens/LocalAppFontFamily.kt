package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import com.obberex.mathapp.ui.theme.Typography

// Familia tipográfica de la app para los textos que la piden explícitamente; por defecto, la del
// tema (Typography.bodyLarge).
val LocalAppFontFamily = staticCompositionLocalOf<FontFamily?> { Typography.bodyLarge.fontFamily }
