/*
 * Immutable state for the room-selection and game screen. The defaults describe a loading start at
 * level 1, with 3 lives, no answers counted and 15 levels.
 */
package com.obberex.mathapp.ui.viewmodel

data class RoomSelectUiState(
    val temaName: String = "",
    val isReviewMode: Boolean = false,
    val isLoading: Boolean = true,
    val rooms: List<RoomData> = emptyList(),
    val error: String? = null,
    val reviewModeProblemId: String? = null,
    val currentLevel: Int = 1,
    val isGameReady: Boolean = false,
    val currentLives: Int = 3,
    val correctAnswersCount: Int = 0,
    val failedAnswersCount: Int = 0,
    val isGameOver: Boolean = false,
    val isGameWon: Boolean = false,
    val maxLevels: Int = 15
)
