package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obberex.mathapp.data.model.UserStats

/**
 * Reading .value here means stats changes recompose only this function.
 */
@Composable
private fun TemasDominadosContent(
    userStats: State<UserStats>,
    isLoadingStats: State<Boolean>
) {
    TemasDominadosSection(
        userStats = userStats.value,
        isLoadingStats = isLoadingStats.value
    )
}
