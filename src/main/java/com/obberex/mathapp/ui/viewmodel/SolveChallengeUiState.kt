/*
 * Screen state for solving a daily challenge, starting in loading with empty problem text.
 */
package com.obberex.mathapp.ui.viewmodel

data class SolveChallengeUiState(
    val isLoading: Boolean = true,
    val problemTitle: String = "",
    val problemEnunciado: String = "",
    val problemImageUrl: String? = null,
    val uploadSuccess: Boolean = false,
    val error: String? = null
)
