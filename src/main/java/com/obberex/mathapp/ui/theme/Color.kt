/*
 * Holds the app's fixed brand colors and three composable colors that return a dark or light
 * shade, depending on whether the system is in dark theme at the moment they are read.
 */
package com.obberex.mathapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// Mis colores personalizados
val AzulPrincipal = Color(0xFF1565C0)

val RojoSecundario = Color(0xFFD32F2F)

//Extra
val AzulSuave: Color
    /**
     * Because this getter is composable, it can only be read from inside a composable function.
     */
    @Composable get() = if (isSystemInDarkTheme()){
        Color(0xFF1D2A38)
    }else{
        Color(0xFFE3F2FD)
    }

val RojoAuxiliar: Color
    @Composable get() = if (isSystemInDarkTheme()){
        Color(0xFF4A0000)
    }else{
        Color(0xFFFFCDD2)
    }

val GrisTexto: Color
    @Composable get() = if (isSystemInDarkTheme()){
        Color(0xFFB0B0B0)
    }else{
        Color(0xFF757575)
    }
