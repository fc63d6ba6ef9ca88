/*
 * Holds one challenge's detail screen state, which starts loading with empty text, no images and
 * status PENDING.
 */
package com.obberex.mathapp.ui.viewmodel

data class ChallengeDetailUiState(
    val isLoading: Boolean = true,
    val title: String = "",
    val statement: String = "",
    val problemImageBase64: String? = null,
    val mySolutionBase64: String? = null,
    val status: String = "PENDING",
    val date: String = "",
    val error: String? = null
)
