/*
 * Holds what the ranking screen shows; it starts out loading, not host, not closed and with an
 * empty list.
 */
package com.obberex.mathapp.ui.viewmodel

data class RankingUiState(
    val isLoading: Boolean = true,
    val isHost: Boolean = false,
    val sessionClosed: Boolean = false,
    val rankingList: List<RankingEntry> = emptyList()
)
