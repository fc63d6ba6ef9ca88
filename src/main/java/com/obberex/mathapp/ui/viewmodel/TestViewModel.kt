/*
 * Runs one test session on the client: it reads the session, loads its questions, works out
 * whether the user is the host, a solo player or a group member, and drives the per-question
 * timer, scoring and final save. The init block calls checkRoleAndStart, which launches
 * loadTestQuestions and then either the host observers or the member observers. Group members take
 * their question index and score from a shared group-state flow, which observeGroupState starts at
 * most once. The UI calls submitAnswer to show feedback and then moveToNextProblem to score and
 * advance, and onTimeExpired stands in for submitAnswer when the countdown ends. topicPerformance,
 * correctAnswersCount and resultSaved are mutable state shared across these calls, and resultSaved
 * stops a second result save.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obberex.mathapp.data.model.Participant
import com.obberex.mathapp.data.model.SessionStatus
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.data.model.TestProblemModel
import com.obberex.mathapp.data.model.TopicResult
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.SessionRepository
import com.obberex.mathapp.data.repository.TestRepository
import com.obberex.mathapp.data.repository.UserRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TestViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    private val testRepository = TestRepository()
    internal val sessionRepository = SessionRepository()
    private val userRepository = UserRepository()

    /**
     * Both ids come from the saved state; if either is missing, init shows an error and nothing is
     * loaded.
     */
    private val testId: String? = savedStateHandle["testId"]
    private val sessionId: String? = savedStateHandle["sessionId"]
    /**
     * With no user id this is an empty string, which then matches no host or participant that has
     * a non-empty uid.
     */
    internal val myUid: String = userRepository.getUserId() ?: ""

    internal val _uiState = MutableStateFlow(TestUiState())
    val uiState: StateFlow<TestUiState> = _uiState.asStateFlow()

    /**
     * Keyed by problem tema; first counts correct answers and second counts answered questions,
     * e.g. (2, 3) means 2 of 3 right. Turned into TopicResult entries on save.
     */
    private val topicPerformance = mutableMapOf<String, Pair<Int, Int>>()
    /**
     * Limit in seconds of the current question, set by startTimer and read by the time bonus in
     * moveToNextProblem.
     */
    private var currentTotalTime: Long = 60
    internal var questionStartTime: Long = 0
    private var timerJob: Job? = null

    /**
     * The participants flow emits repeatedly, and this flag keeps observeGroupState from launching
     * a second collector.
     */
    private var isObservingGroup = false
    internal var myParticipant: Participant? = null
    internal var correctAnswersCount = 0
    private var totalTimeSeconds = 0L
    private var testStartTime = 0L
    /**
     * Guards against saving results twice; the member observer also sets it on cancellation so a
     * cancelled session saves nothing later.
     */
    internal var resultSaved = false

    init {
        if (testId != null && sessionId != null) {
            _uiState.update { it.copy(sessionId = sessionId) }
            checkRoleAndStart(testId, sessionId)
        } else {
            _uiState.update { it.copy(isLoading = false, error = "Datos incompletos") }
        }
    }

    private fun checkRoleAndStart(tId: String, sId: String) {

        viewModelScope.launch {
            val sessionRes = sessionRepository.getSession(sId)
            if (sessionRes is Result.Success) {
                val sessionData = sessionRes.data
                val isHost = sessionData.hostId == myUid
                val isGroup = sessionData.groupSize > 1

                // sessionLongId keeps the session document id, which saveResultsToDb prefers over
                // the route sessionId.
                _uiState.update { it.copy(isHost = isHost, isGroupMode = isGroup, testTitle = sessionData.testTitle, sessionLongId = sessionData.id) }
                // loadTestQuestions launches its own coroutine, so the questions can arrive before
                // or after the observers below begin emitting.
                loadTestQuestions(tId)
                if (isHost) {
                    // The host's loading flag is cleared at once; for other roles it is cleared
                    // when the questions load.
                    _uiState.update { it.copy(isLoading = false) }
                    observeGlobalSession(sId)

                } else {
                    observeMyGroupAndSession(sId, isGroup)
                }
            } else {
                _uiState.update { it.copy(isLoading = false, error = "Error de sesión") }
            }
        }
    }

    private fun loadTestQuestions(id: String) {
        viewModelScope.launch {
            when (val result = testRepository.loadGameData(id)) {
                is Result.Success -> {
                    val problems = result.data
                    _uiState.update { it.copy(problems = problems, isLoading = false) }
                    questionStartTime = System.currentTimeMillis()
                    testStartTime = questionStartTime
                    // An empty problem list starts no timer.
                    problems.firstOrNull()?.let { startTimer(it.tiempoLimite) }
                }
                is Result.Error -> {
                    _uiState.update { it.copy(error = result.exception.message) }
                }
            }
        }
    }

    /**
     * Host observers: session status drives navigation, and the participant list drives the
     * automatic end of the game.
     */
    private fun observeGlobalSession(code: String) {
        viewModelScope.launch {
            sessionRepository.getSessionFlow(code).collect { session ->
                if (session != null) {
                    when (session.status) {
                        SessionStatus.FINISHED -> _uiState.update { it.copy(navigateToRanking = true) }
                        SessionStatus.CANCELLED -> _uiState.update { it.copy(navigateToHome = true) }
                        else -> {}
                    }
                }
            }
        }
        viewModelScope.launch {
            sessionRepository.getParticipantsFlow(code).collect { list ->
                _uiState.update { it.copy(participants = list) }
                // An empty list is skipped so an empty lobby does not end the game; the game ends
                // once every listed participant is finished.
                if (_uiState.value.isHost && list.isNotEmpty() && list.all { it.finished }) {
                    finishGameForEveryone()
                }
            }
        }
    }


    /**
     * Member observers: the same status navigation, plus locating this user's entry and group
     * leader in the participant list.
     */
    private fun observeMyGroupAndSession(code: String, isGroupMode: Boolean) {
        viewModelScope.launch {
            sessionRepository.getSessionFlow(code).collect { session ->
                if (session != null) {
                    when (session.status) {
                        SessionStatus.FINISHED -> _uiState.update { it.copy(navigateToRanking = true) }
                        SessionStatus.CANCELLED ->{
                            resultSaved = true
                            _uiState.update { it.copy(navigateToHome = true) }
                        }
                        else -> {}
                    }
                }
            }
        }

        viewModelScope.launch {
            sessionRepository.getParticipantsFlow(code).collect { allParticipants ->
                _uiState.update { it.copy(participants = allParticipants) }

                val myData = allParticipants.find { it.uid == myUid }
                // Refreshed on each emission; moveToNextProblem and saveResultsToDb read its
                // groupIndex.
                myParticipant = myData

                if (myData != null && isGroupMode) {
                    val myGroupMembers = allParticipants.filter { it.groupIndex == myData.groupIndex }
                    // The member with the lowest uid leads the group
                    val leader = myGroupMembers.sortedBy { it.uid }.firstOrNull()

                    val iAmLeader = leader?.uid == myUid
                    val leaderName = leader?.name ?: "Compañero"

                    _uiState.update {
                        it.copy(
                            amILeader = iAmLeader,
                            leaderName = leaderName
                        )
                    }

                    // Called on every emission, but the isObservingGroup flag means only the first
                    // call starts collecting.
                    observeGroupState(code, myData.groupIndex)

                }
            }
        }
    }

    /**
     * The group-state document holds the shared index, score and finished flag, and every member,
     * the leader included, follows it.
     */
    internal fun observeGroupState(code: String, groupIndex: Int) {
        if (isObservingGroup) return
        isObservingGroup = true
        viewModelScope.launch {
            sessionRepository.getGroupStateFlow(code, groupIndex).collect { state ->
                val previousIndex = _uiState.value.currentProblemIndex
                // The timer restarts only when the index really changes, so an update that changes
                // only the score does not reset the countdown.
                val indexChanged = state.currentProblemIndex != previousIndex
                _uiState.update {
                    it.copy(
                        currentProblemIndex = state.currentProblemIndex,
                        score = state.score,
                        isTransitioning = false,
                        isWaitingForOthers = state.finished,
                        isFinished = state.finished
                    )
                }
                // After the last question the index equals problems.size, so the bounds check
                // skips starting a timer.
                if (!state.finished && indexChanged && state.currentProblemIndex < _uiState.value.problems.size) {
                    val problem = _uiState.value.problems[state.currentProblemIndex]
                    startTimer(problem.tiempoLimite)
                }
                if (!state.finished) {
                    questionStartTime = System.currentTimeMillis()
                }
                // Non-leaders save the group's totals here; the leader saves from
                // moveToNextProblem instead.
                if (state.finished && !resultSaved && !_uiState.value.amILeader) {
                    finishGroupTest(state.score, state.correctCount)
                }
            }
        }
    }

    /**
     * Any caller stops the local timer, but a group member who is not the leader gets no feedback
     * and records no answer.
     */
    fun submitAnswer(answer: String) {
        timerJob?.cancel()
        val s = _uiState.value
        val canInteract = !s.isGroupMode || s.amILeader

        if (canInteract) {
            val problem = s.problems[s.currentProblemIndex]
            val isCorrect = checkAnswer(problem, answer)
            // Text shown as the right answer; an out-of-range option index gives an empty string.
            val correctText = when (problem.tipo) {
                "TEST" -> problem.opciones.getOrElse(problem.solucionTest) { "" }
                "INPUT" -> problem.solucionRespuesta
                else -> ""
            }
            _uiState.update {
                it.copy(showFeedback = true, lastAnswerCorrect = isCorrect, selectedAnswer = answer, correctAnswerText = correctText)
            }
        }
    }

    /**
     * Scores the answer that submitAnswer or onTimeExpired left in lastAnswerCorrect, then
     * advances alone or through the group document.
     */
    fun moveToNextProblem() {
        timerJob?.cancel()

        val s = _uiState.value
        val problem = s.problems[s.currentProblemIndex]

        var pointsToAdd = 0
        if (s.lastAnswerCorrect) {
            val timeTakenSec = (System.currentTimeMillis() - questionStartTime) / 1000.0
            // With a 60 s limit the bonus window is 42 s; answering in 10.5 s gives a ratio of
            // 0.75, a bonus of 375 and 875 points, while answering after 42 s gives 500.
            val timeLimitSec = currentTotalTime * 0.7

            // Bonus of up to 500 points for answering within 70% of the time limit
            val timeBonus = if (timeTakenSec < timeLimitSec) {
                val ratio = 1.0 - (timeTakenSec / timeLimitSec)
                (ratio * 500).coerceIn(0.0, 500.0).toInt()
            } else 0

            pointsToAdd = 500 + timeBonus
        }

        val topic = problem.tema
        val current = topicPerformance[topic] ?: Pair(0, 0)
        if (s.lastAnswerCorrect) correctAnswersCount++
        topicPerformance[topic] = if (s.lastAnswerCorrect) Pair(current.first + 1, current.second + 1) else Pair(current.first, current.second + 1)

        val nextIndex = s.currentProblemIndex + 1
        val isEndOfGame = nextIndex >= s.problems.size

        // In solo mode the waiting flag is cleared below; in group mode observeGroupState resets
        // it when the shared state emits.
        _uiState.update { it.copy(isWaitingForOthers = true, showFeedback = false, selectedAnswer = "", isTimeExpired = false) }
        questionStartTime = System.currentTimeMillis()

        // The leader writes the next index to the group document, and each member, including this
        // one, advances when observeGroupState receives it.
        if (s.isGroupMode) {
            viewModelScope.launch {
                val sessId = s.sessionId
                val groupIndex = myParticipant?.groupIndex ?: 0

                sessionRepository.updateGroupProgress(
                    code = sessId,
                    groupIndex = groupIndex,
                    nextIndex = nextIndex,
                    addScore = pointsToAdd,
                    addCorrect = s.lastAnswerCorrect,
                    isFinished = isEndOfGame
                )

                // In group mode s.score mirrors the group score from the shared state.
                val myNewTotalScore = s.score + pointsToAdd
                sessionRepository.updateParticipantProgress(sessId, myUid, myNewTotalScore, nextIndex)
                if (isEndOfGame) saveResultsToDb(myNewTotalScore, correctAnswersCount)
            }
        } else {
            val myNewTotalScore = s.score + pointsToAdd

            if (isEndOfGame) {
                finishIndividualTest(myNewTotalScore)
            } else {
                _uiState.update { it.copy(currentProblemIndex = nextIndex, score = myNewTotalScore, isWaitingForOthers = false) }
                // This must follow the update above, because startTimer returns early while
                // isWaitingForOthers is still true.
                startTimer(s.problems[nextIndex].tiempoLimite)
                viewModelScope.launch {
                    sessionRepository.updateParticipantProgress(s.sessionId, myUid, myNewTotalScore, nextIndex)
                }
            }
        }
    }

    /**
     * Marks the test finished with the final score and saves it once.
     */
    private fun finishIndividualTest(finalScore: Int) {
        if (resultSaved) return
        resultSaved = true
        _uiState.update { it.copy(isFinished = true, score = finalScore) }
        saveResultsToDb(finalScore, correctAnswersCount)
    }


    /**
     * Saves the group's score and correct count once for this member.
     */
    internal fun finishGroupTest(groupScore: Int, groupCorrectCount: Int) {
        if (this.resultSaved) return
        this.resultSaved = true
        saveResultsToDb(groupScore, groupCorrectCount)
    }

    /**
     * Records the final score on the session, marks this participant finished, then writes a
     * history entry. Solo players write their own entry; in group mode the leader writes one for
     * every member of its group.
     */
    internal fun saveResultsToDb(score: Int, aciertos: Int) {

        val currentSessionId = _uiState.value.sessionId
        viewModelScope.launch {
            sessionId?.let {
                sessionRepository.updateParticipantScore(it, myUid, score)
                sessionRepository.markParticipantAsFinished(it, myUid)
            }

            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            // Counts from the moment the first question loaded, not from this question.
            totalTimeSeconds = (System.currentTimeMillis() - testStartTime) / 1000
            val topicStats = topicPerformance.map { (tema, stats) -> TopicResult(tema, stats.first, stats.second) }
            val totalQ = _uiState.value.problems.size

            val realFirestoreId = _uiState.value.sessionLongId.ifEmpty { sessionId ?: "" }

            val historyItem = TestHistoryItem(
                id = realFirestoreId,
                testTitulo = _uiState.value.testTitle,
                fecha = sdf.format(Date()),
                aciertos = aciertos,
                fallos = totalQ - aciertos,
                totalPreguntas = totalQ,
                puntuacion = score,
                tiempoSegundos = totalTimeSeconds,
                resultadosPorTema = topicStats
            )
            val isGroup = _uiState.value.isGroupMode
            val isLeader = _uiState.value.amILeader

            // A group member who is not the leader writes no history here; the leader's branch
            // stores the entry for them.
            if (!isGroup) {
                userRepository.saveGameResult(myUid, historyItem)

            } else if (isLeader) {
                // The leader stores the result for every member of the group
                when (val res = sessionRepository.getParticipants(currentSessionId)) {
                    is Result.Success -> {
                        // When myParticipant is unknown, -1 matches no member, so nothing is saved
                        // unless a participant has groupIndex -1.
                        val currentGroupId = myParticipant?.groupIndex ?: -1
                        val members = res.data
                            .filter { it.groupIndex == currentGroupId }
                        members.forEach { member ->
                            userRepository.saveGameResult(member.uid, historyItem)

                        }
                    }
                    else -> {}
                }
            }
        }
    }


    /**
     * The host ends the session. The values are read before launching so the report uses the
     * participant list as it stood at the call.
     */
    fun finishGameForEveryone() {
        val sessId = _uiState.value.sessionId
        val longId = _uiState.value.sessionLongId
        val participants = _uiState.value.participants
        val testTitle = _uiState.value.testTitle
        val isGroup = _uiState.value.isGroupMode
        if (sessId.isNotBlank()) {
            viewModelScope.launch {
                sessionRepository.finishGame(sessId)
            }

        }
        if (sessId.isNotBlank()) {
            viewModelScope.launch {
                val now = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
                val realFirestoreId = if (longId.isEmpty()) sessId else longId

                userRepository.saveTeacherSessionReport(
                    profesorId = myUid,
                    sessionId = realFirestoreId,
                    testTitulo = testTitle,
                    fecha = now,
                    participantes = participants,
                    isGroupMode = isGroup,
                )
                // Called again after the teacher report is stored.
                sessionRepository.finishGame(sessId)
            }
        }
    }

    /**
     * For INPUT, case and all whitespace are ignored, so " X + 1" matches "x+1". An unknown tipo
     * counts as correct.
     */
    private fun checkAnswer(problem: TestProblemModel, answer: String): Boolean {
        return when (problem.tipo) {
            "TEST" -> answer == problem.opciones.getOrNull(problem.solucionTest)
            "INPUT" -> {
                val cleanUser = answer.lowercase().replace("\\s".toRegex(), "")
                val cleanSol = problem.solucionRespuesta.lowercase().replace("\\s".toRegex(), "")
                cleanUser == cleanSol
            }
            else -> true
        }
    }

    /**
     * Sets CANCELLED so the observers on other clients navigate home, waits 2.5 s so they can
     * react, then deletes the session.
     */
    fun cancelGame() {
        val currentSessionId = _uiState.value.sessionId

        if (!currentSessionId.isNullOrBlank()) {
            viewModelScope.launch {
                try {
                    sessionRepository.updateSessionStatus(currentSessionId, SessionStatus.CANCELLED)
                    delay(2500)
                } finally {
                    // NonCancellable lets the delete still run when viewModelScope is cancelled
                    // during the delay.
                    withContext(NonCancellable) {
                        sessionRepository.deleteSession(currentSessionId)
                    }
                }
            }
        }
    }

    /**
     * currentTotalTime and questionStartTime are set even when the function returns early below,
     * so the bonus calculation still uses the new limit.
     */
    internal fun startTimer(seconds: Long) {
        timerJob?.cancel()
        currentTotalTime = seconds
        questionStartTime = System.currentTimeMillis()
        val endTime = questionStartTime + (seconds * 1000)

        if (_uiState.value.showFeedback || _uiState.value.isWaitingForOthers) return

        // Polls every 100 ms on Default; StateFlow updates are safe from this thread.
        timerJob = viewModelScope.launch(Dispatchers.Default) {
            while (true) {
                val now = System.currentTimeMillis()
                val timeLeftMs = endTime - now

                if (timeLeftMs <= 0) {
                    _uiState.update { it.copy(timeRemaining = 0f, timeSeconds = 0) }

                    // onTimeExpired runs on Main.
                    withContext(Dispatchers.Main) {
                        onTimeExpired()
                    }
                    break
                }

                // secondsLeft rounds up; with a 10 s limit and 2500 ms left, it shows 3 and
                // progress is 0.25.
                val secondsLeft = (timeLeftMs / 1000) + 1
                val progress = timeLeftMs.toFloat() / (seconds * 1000).toFloat()

                _uiState.update {
                    it.copy(timeRemaining = progress.coerceIn(0f, 1f), timeSeconds = secondsLeft)
                }
                delay(100)
            }
        }
    }

    internal fun onTimeExpired() {
        // The call is ignored once feedback is showing or a member is already waiting on the
        // leader.
        if (_uiState.value.showFeedback || _uiState.value.isTransitioning ) return

        val isLeaderOrSolo = if(_uiState.value.isGroupMode) _uiState.value.amILeader else true

        val problem = _uiState.value.problems[_uiState.value.currentProblemIndex]
        // Same correct-text choice as submitAnswer, so timed-out feedback shows the right answer.
        val correct = if (problem.tipo == "TEST") problem.opciones.getOrElse(problem.solucionTest) { "" } else problem.solucionRespuesta

        _uiState.update {
            // Expiry counts as a wrong answer, so moveToNextProblem adds no points.
            // "TIEMPO_AGOTADO" marks the answer as timed out. A group member who is not the
            // leader waits (transition) until the leader moves the group on.
            it.copy(showFeedback = isLeaderOrSolo, isTransitioning = !isLeaderOrSolo, lastAnswerCorrect = false, selectedAnswer = "TIEMPO_AGOTADO", isTimeExpired = true, correctAnswerText = correct)
        }
    }
}
