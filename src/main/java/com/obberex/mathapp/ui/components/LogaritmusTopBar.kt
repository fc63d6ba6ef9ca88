/*
 * Draws the app's top bar: a title and a logo icon on the theme background, with action content
 * from the caller on the right. The title, logo tint and action icon colors all switch between
 * white and black with the system dark setting.
 */
package com.obberex.mathapp.ui.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberex.mathapp.R

/**
 * The actions lambda runs in the bar's RowScope, so callers can place icons or buttons there. It
 * defaults to empty, which leaves only the logo and title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogaritmusTopBar(
    actions: @Composable RowScope.() -> Unit = {}
) {
    // This is read once and reused, so all the color choices below flip together when the system
    // theme changes.
    val isDark = isSystemInDarkTheme()

    // Zero window insets remove the bar's default system-bar padding, so the layout around it must
    // supply any status-bar spacing.
    TopAppBar(
        title = {
            Text(
                text = "Logaritmus",
                color = if (isDark) Color.White else Color.Black,
                fontSize = 20.sp
            )
        },
        navigationIcon = {
            Icon(
                painter = painterResource(id = R.drawable.logoapp),
                contentDescription = "logo",
                modifier = Modifier
                    .size(64.dp)
                    .padding(start = 8.dp),
                tint = if (isDark) Color.White else Color.Black
            )
        },
        actions = actions,
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
            titleContentColor = if (isDark) Color.White else Color.Black,
            actionIconContentColor = if (isDark) Color.White else Color.Black
        )
    )
}
