package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obberex.mathapp.data.model.Participant
import com.obberex.mathapp.ui.viewmodel.LobbyUiState
import com.obberex.mathapp.ui.viewmodel.LobbyViewModel

class LobbyParticipantItem(private val items: List<Participant>, private val viewModel: LobbyViewModel, private val uiState: State<LobbyUiState>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val participant = items[index]
        val name = participant.name
        val isCurrentUser = participant.uid == uiState.value.currentUserId
        // Only the host may act on participants other than themselves.
        val canAct = uiState.value.isHost && participant.uid != uiState.value.currentUserId
        // Keyed on viewModel and participant so a changed participant rebuilds the kick
        // callback.
        val onAction = remember(viewModel, participant) { { viewModel.kickParticipant(participant.uid) } }
        // Unlike LobbyHostLabeledParticipantItem, this passes no trailing NameCard argument.
        NameCard(Modifier, name, "", isCurrentUser, canAct, onAction)
    }
}
