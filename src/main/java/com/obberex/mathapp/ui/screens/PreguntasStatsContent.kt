package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obberex.mathapp.data.model.UserStats

/**
 * Reading .value here means stats changes recompose only this function, not the caller.
 */
@Composable
private fun PreguntasStatsContent(
    userStats: State<UserStats>,
    isLoadingStats: State<Boolean>
) {
    PreguntasStats(
        userStats = userStats.value,
        isLoadingStats = isLoadingStats.value
    )
}
