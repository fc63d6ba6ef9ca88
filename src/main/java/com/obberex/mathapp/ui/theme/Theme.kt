/*
 * Builds the app's Material 3 theme by choosing one color scheme and wrapping the given content in
 * MaterialTheme with that scheme and the shared Typography. The custom dark and light schemes set
 * only a few color roles, so every other role keeps the Material default.
 */
package com.obberex.mathapp.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF0072FF),
    onPrimary = Color.White,
    onTertiary = Color.White,
    background = Color.Black,
    onBackground = Color(0xFF211F26)
)

private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF0072FF),
    onTertiary = Color.Black,
    onBackground = Color(0xFFF3EDF7)
)

@Composable
fun MathappTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Wallpaper-based dynamic colors are used only when the caller asks for them and the
        // device runs Android 12 (API 31) or later. With the default dynamicColor = false, this
        // branch is skipped and the fixed schemes below apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
