/*
 * Wraps PreguntasStats as a ColumnScope card body for the profile. profileStatsCard captures the
 * State holders, and PreguntasStatsContent reads their values during composition, so a stats or
 * loading update recomposes the card.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obberex.mathapp.data.model.UserStats

@Composable
private fun PreguntasStatsContent(
    userStats: State<UserStats?>,
    isLoadingStats: State<Boolean>
) {
    PreguntasStats(
        userStats = userStats.value,
        isLoadingStats = isLoadingStats.value
    )
}

// Contenido de la tarjeta de estadísticas del perfil del alumno
internal fun profileStatsCard(
    userStats: State<UserStats?>,
    isLoadingStats: State<Boolean>
): @Composable ColumnScope.() -> Unit = { PreguntasStatsContent(userStats, isLoadingStats) }
