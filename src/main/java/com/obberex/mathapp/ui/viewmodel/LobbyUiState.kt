/*
 * Holds one immutable snapshot of the lobby screen: session, participants, host flag, navigation
 * signals and a queue of participants to link.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.data.model.Participant
import com.obberex.mathapp.data.model.Session

/**
 * Defaults describe a non-host lobby with no session, not loading, exit reason NONE, demo mode
 * off.
 */
data class LobbyUiState(
    val session: Session? = null,
    val participants: List<Participant> = emptyList(),
    val isHost: Boolean = false,
    val currentUserId: String = "",
    val error: String? = null,
    val isLoading: Boolean = false,
    val navigateToQuiz: Boolean = false,
    val exitReason: ExitReason = ExitReason.NONE,
    val studentToLink: Participant? = null,
    val unlinkedQueue: List<Participant> = emptyList(),
    val navigateToLobbyCode: String? = null,
    val isDemoMode: Boolean = false
)
