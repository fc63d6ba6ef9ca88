/*
 * Wraps TemasDominadosSection as a ColumnScope card body for the profile.
 * profileTemasDominadosCard captures the State holders, and TemasDominadosContent reads them when
 * composed, so stats or loading changes recompose this content.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obberex.mathapp.data.model.UserStats

@Composable
private fun TemasDominadosContent(
    userStats: State<UserStats?>,
    isLoadingStats: State<Boolean>
) {
    TemasDominadosSection(
        userStats = userStats.value,
        isLoadingStats = isLoadingStats.value
    )
}

// Contenido de la tarjeta de temas dominados del perfil del alumno
internal fun profileTemasDominadosCard(
    userStats: State<UserStats?>,
    isLoadingStats: State<Boolean>
): @Composable ColumnScope.() -> Unit = { TemasDominadosContent(userStats, isLoadingStats) }
