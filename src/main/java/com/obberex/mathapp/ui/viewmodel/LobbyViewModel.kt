/*
 * Drives a live quiz lobby: a host creates a session, students join by code, and both then watch
 * the session document and its participant list through two collectors held under one cancellable
 * job. All screen data lives in a single LobbyUiState flow. The navigation flags set here must be
 * cleared by the screen through onLobbyNavigationHandled and resetNavigation. The
 * userInitiatedExit flag is shared between the exit paths and the collectors so that a voluntary
 * leave is not reported as a closed session or a kick. For the host, newly arrived participants
 * are checked against the host's Firestore students subcollection, and unknown ones are queued for
 * a one-at-a-time link prompt.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.Participant
import com.obberex.mathapp.data.model.SessionStatus
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.SessionRepository
import com.obberex.mathapp.data.repository.TestRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class LobbyViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    private val sessionRepository = SessionRepository()
    private val testRepository = TestRepository()
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()

    /**
     * When saved state holds a non-blank "code", init starts observing at once, so a recreated
     * screen resumes listening without calling create or join again.
     */
    private val initialSessionCode: String? = savedStateHandle["code"]

    private val _uiState = MutableStateFlow(LobbyUiState())
    val uiState: StateFlow<LobbyUiState> = _uiState.asStateFlow()

    private var listeningJob: Job? = null
    /**
     * Set true only by leaveOrCancelSession and reset only by joinSession. While true, the
     * collectors neither raise SESSION_CLOSED nor KICKED.
     */
    private var userInitiatedExit = false

    init {
        // currentUserId must be in state before any observation starts, because the collectors
        // compare against it to decide isHost and whether this user is still listed.
        val uid = auth.currentUser?.uid ?: ""
        _uiState.update { it.copy(currentUserId = uid) }
        if (!initialSessionCode.isNullOrBlank()) {
            observeSession(initialSessionCode)
        }
    }

    fun createSession(testId: String, testTitle: String, groupSize: Int, random: Boolean) {
        val hostId = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            
            when (val result = sessionRepository.createSession(hostId, testId, testTitle, groupSize, random)) {
                is Result.Success -> {
                    // Listening starts before the navigation flag is set. isLoading stays true
                    // until the session collector receives the first non-null session.
                    observeSession(result.data)
                    _uiState.update { it.copy(navigateToLobbyCode = result.data) }
                }
                is Result.Error -> _uiState.update { it.copy(isLoading = false, error = result.exception.message) }
            }
        }
    }

    fun joinSession(code: String) {
        val studentUid = auth.currentUser?.uid ?: return
        userInitiatedExit = false
        // Clears an earlier error and exit reason so that a previous KICKED or SESSION_CLOSED does
        // not immediately throw the user out of the new lobby.
        _uiState.update { it.copy(error = null, exitReason = ExitReason.NONE) }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            
            // If the name lookup fails, "Alumno" is used so that joining still goes ahead.
            val studentName = when (val nameResult = testRepository.getUserName(studentUid)) {
                is Result.Success -> nameResult.data
                else -> "Alumno"
            }

            // The code is uppercased the same way for joining, observing and navigating, so input
            // "ab12" is used everywhere as "AB12".
            when (val result = sessionRepository.joinSession(code.uppercase(), studentUid, studentName)) {
                is Result.Success -> {
                    observeSession(code.uppercase())
                    _uiState.update { it.copy(navigateToLobbyCode = code.uppercase()) }
                }
                is Result.Error -> _uiState.update { it.copy(isLoading = false, error = result.exception.message) }
            }
        }
    }

    private fun observeSession(code: String) {
        // Cancelling the previous job keeps two sets of collectors from writing into the same
        // state when the observed session changes.
        listeningJob?.cancel()
        listeningJob = viewModelScope.launch {
            launch {
                sessionRepository.getSessionFlow(code).collect { session ->
                    if (session == null) {
                        // A null session counts as closed only if a session had already been seen
                        // and the user did not leave on purpose. A null that arrives before the
                        // first load is ignored.
                        if (!userInitiatedExit && _uiState.value.session != null) {
                            _uiState.update { it.copy(session = null, exitReason = ExitReason.SESSION_CLOSED) }
                        }
                    } else {
                        val isHost = session.hostId == _uiState.value.currentUserId
                        // isHost and navigateToQuiz are recomputed on every emission, so
                        // navigateToQuiz turns true as soon as the status becomes PLAYING.
                        _uiState.update { it.copy(
                            session = session, 
                            isHost = isHost,
                            isLoading = false,
                            navigateToQuiz = session.status == SessionStatus.PLAYING
                        ) }
                    }
                }
            }
            launch {
                sessionRepository.getParticipantsFlow(code).collect { participants ->
                    
                    // Si soy HOST, detectar nuevos alumnos en la lista
                    val currentState = _uiState.value
                    // New arrivals are found by comparing against the list already in state. For
                    // example, going from [host, A] to [host, A, B] checks only B. The filter also
                    // drops the current user, so the host is never offered as their own student.
                    if (currentState.isHost && participants.size > currentState.participants.size) {
                        val newParticipants = participants.filter { participant ->
                            currentState.participants.none { it.uid == participant.uid } && participant.uid != currentState.currentUserId
                        }
                        newParticipants.forEach { checkIfStudentIsMyStudent(it) }
                    }

                    // A non-host who had a non-empty list and is now missing from it, without
                    // having left voluntarily, is marked KICKED. If SESSION_CLOSED was already
                    // set, the state is returned unchanged. Requiring a non-empty earlier list
                    // keeps the first emission after joining from counting as a kick.
                    _uiState.update { state ->
                        if (!state.isHost && 
                            state.participants.isNotEmpty() && 
                            participants.none { p -> p.uid == state.currentUserId } &&
                            !userInitiatedExit) {
                            
                            if (state.exitReason != ExitReason.SESSION_CLOSED) {
                                state.copy(participants = participants, exitReason = ExitReason.KICKED)
                            } else state
                        } else {
                            state.copy(participants = participants)
                        }
                    }
                }
            }
        }
    }

    /**
     * DETECTA SI EL ALUMNO YA ES PARTE DE LA CLASE.
     * Si no lo está, lo añade a una cola para vincular.
     */
    private fun checkIfStudentIsMyStudent(participant: Participant) {
        val hostId = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            try {
                // Reads usuarios/{hostId}/students/{uid}. On failure the error is only printed, so
                // that participant is neither queued nor checked again.
                val studentDoc = firestore.collection("usuarios").document(hostId)
                    .collection("students").document(participant.uid)
                    .get().await()
                
                if (!studentDoc.exists()) {
                    // No es alumno mío, lo añadimos a la cola de vinculación
                    addToLinkQueue(participant)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * unlinkedQueue holds every pending participant, and studentToLink is the one currently shown.
     * A participant added while nothing is shown becomes studentToLink immediately.
     */
    private fun addToLinkQueue(participant: Participant) {
        _uiState.update { state ->
            val newQueue = state.unlinkedQueue + participant
            if (state.studentToLink == null) {
                state.copy(unlinkedQueue = newQueue, studentToLink = participant)
            } else {
                state.copy(unlinkedQueue = newQueue)
            }
        }
    }

    fun linkStudent(participant: Participant) {
        val hostId = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            try {
                // Registrar al alumno en la colección 'students' del profesor
                val studentData = hashMapOf(
                    "uid" to participant.uid,
                    "name" to participant.name,
                    "linkedAt" to Timestamp.now()
                )
                // Writes to the same path that checkIfStudentIsMyStudent reads, so later sessions
                // no longer prompt for this student. On failure the dialog stays open and an error
                // is set.
                firestore.collection("usuarios").document(hostId)
                    .collection("students").document(participant.uid)
                    .set(studentData).await()

                dismissCurrentLinkDialog()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Error al vincular: ${e.message}") }
            }
        }
    }

    /**
     * Removes the shown participant by uid and promotes the next one. For example, queue [A, B]
     * showing A becomes [B] showing B. A queue of only [A] leaves studentToLink null.
     */
    fun dismissCurrentLinkDialog() {
        _uiState.update { state ->
            val newQueue = state.unlinkedQueue.filter { it.uid != state.studentToLink?.uid }
            state.copy(
                unlinkedQueue = newQueue,
                studentToLink = newQueue.firstOrNull()
            )
        }
    }

    /**
     * Non-hosts and calls made without a session return silently, and the repository result is
     * ignored.
     */
    fun kickParticipant(participantId: String) {
        val session = _uiState.value.session ?: return
        if (!_uiState.value.isHost) return
        viewModelScope.launch { sessionRepository.kickParticipant(session.code, participantId) }
    }

    fun startGame() {
        val session = _uiState.value.session ?: return
        if (!_uiState.value.isHost) return
        viewModelScope.launch { sessionRepository.startGame(session.code) }
    }

    fun leaveOrCancelSession() {
        val session = _uiState.value.session
        val code = session?.code
        val currentUserId = _uiState.value.currentUserId

        // The flag and the cleared session are set before the remote call, so the null emission
        // that follows a deletion does not produce SESSION_CLOSED. The host deletes the whole
        // session, while a student only removes themselves.
        userInitiatedExit = true
        _uiState.update { it.copy(session = null, exitReason = ExitReason.LEFT_VOLUNTARILY) }

        if (code != null) {
            viewModelScope.launch {
                if (_uiState.value.isHost) {
                    sessionRepository.deleteSession(code)
                } else {
                    sessionRepository.leaveSession(code, currentUserId)
                }
            }
        }
    }

    fun resetNavigation() {
        _uiState.update { it.copy(navigateToQuiz = false) }
    }

    fun clearSessionState() {
        // Stops both collectors. Participants, isHost, the link queue and userInitiatedExit are
        // kept as they are.
        listeningJob?.cancel()
        _uiState.update { it.copy(
            session = null, 
            error = null, 
            navigateToQuiz = false,
            exitReason = ExitReason.NONE,
            navigateToLobbyCode = null
        ) }
    }

    fun joinGroup(groupIndex: Int) {
        val session = _uiState.value.session ?: return
        val userId = _uiState.value.currentUserId
        viewModelScope.launch {
            // The session's groupSize is passed along to the repository. A failure only sets the
            // error field.
            val result = sessionRepository.moveToGroup(session.code, userId, groupIndex, session.groupSize)
            if (result is Result.Error) {
                _uiState.update { it.copy(error = result.exception.message) }
            }
        }
    }

    fun onLobbyNavigationHandled() {
        _uiState.update { it.copy(navigateToLobbyCode = null) }
    }
}
