/*
 * Loads a session's ranking once, when the ViewModel is created, and exposes it as a StateFlow of
 * RankingUiState. The session is fetched first because it decides both host status and whether
 * participants are ranked one by one or by group. Then the participants are fetched, turned into
 * entries, sorted and published. finishSession later reads the stored host flag to choose between
 * deleting the session and leaving it.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.SessionRepository
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RankingViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val sessionRepo = SessionRepository()
    private val userRepo = UserRepository()

    /**
     * checkNotNull throws IllegalStateException when the "sessionId" argument is missing, so the
     * ViewModel cannot be built without one.
     */
    private val sessionId: String = checkNotNull(savedStateHandle["sessionId"])

    private val _uiState = MutableStateFlow(RankingUiState())
    val uiState: StateFlow<RankingUiState> = _uiState.asStateFlow()

    init { loadRankingData() }

    private fun loadRankingData() {
        viewModelScope.launch {
            var isGroupMode = false

            val sessionResult = sessionRepo.getSession(sessionId)
            val currentUserId = userRepo.getUserId()
            if (sessionResult is Result.Success) {
                val session = sessionResult.data
                // If the session lookup fails, isGroupMode stays false and isHost keeps its
                // default, so participants are ranked one by one.
                isGroupMode = session.groupSize > 1
                _uiState.update { it.copy(isHost = session.hostId == currentUserId) }
            }

            val partResult = sessionRepo.getParticipants(sessionId)
            if (partResult is Result.Success) {
                val participants = partResult.data
                val finalRankingList: List<RankingEntry> = if (isGroupMode) {
                    // Participants without a group (negative index) are left out
                    val groupMap = participants
                        .groupBy { it.groupIndex }
                        .filterKeys { it >= 0 }

                    // A group scores as its best member, not as a sum: members with 40 and 70 give
                    // 70. groupIndex 0 is shown as "Grupo 1".
                    groupMap.map { (idx, participantsInGroup) ->
                        RankingEntry(
                            name = "Grupo ${idx + 1}",
                            score = participantsInGroup.maxOfOrNull { it.score } ?: 0,
                            members = participantsInGroup.map { it.name }
                        )
                    }
                } else {
                    participants.map { p ->
                        RankingEntry(
                            name = p.name,
                            score = p.score,
                            members = listOf(p.name)
                        )
                    }
                }

                // sortedByDescending is stable, so entries with equal scores keep the order they
                // had before sorting.
                val sortedList = finalRankingList.sortedByDescending { it.score }

                _uiState.update { it.copy(isLoading = false, rankingList = sortedList) }
            } else {
                // Handle error loading participants
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun finishSession() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // isHost comes from the current state, so it stays false until loadRankingData has set
            // it, and the leave branch runs until then.
            if (_uiState.value.isHost) {
                sessionRepo.deleteSession(sessionId)
            } else {
                val uid = userRepo.getUserId()
                if (uid != null) sessionRepo.leaveSession(sessionId, uid)
            }
            // sessionClosed is set to true whatever the repository calls return, and also when no
            // user id was found.
            _uiState.update { it.copy(isLoading = false, sessionClosed = true) }
        }
    }
}
