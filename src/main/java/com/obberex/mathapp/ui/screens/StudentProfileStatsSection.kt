/*
 * Reads the stats and loading flag from their State holders during composition and passes both to
 * PreguntasStats, so a change in either one recomposes it.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obberex.mathapp.data.model.UserStats

internal class StudentProfileStatsSection(
    private val userStats: State<UserStats?>,
    private val isLoadingStats: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        PreguntasStats(
            userStats.value,
            isLoadingStats.value
        )
    }
}
