/*
 * Runs one scape room game. It gathers the problems written by the student's teachers and by the
 * student, then shuffles them into up to 15 numbered rooms and advances through those rooms as
 * results arrive. uiState carries everything the screen needs, while the solved and failed problem
 * ids are kept privately and cleared on every reload. processProblemResult is the only path that
 * ends a game, and it then calls saveResult once to write a history item with per-topic counts.
 * restartGame repeats the whole load with a fresh shuffle.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.R
import com.obberex.mathapp.data.model.Course
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.data.repository.ProblemRepository
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Partida de scape room: una sala por problema (hasta 15), 3 vidas en modo supervivencia.
 * tema es el nombre de un Topic, o CHAOS_<COURSE> para el modo caos con problemas de todo el curso.
 */
class RoomSelectViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    private val problemRepository = ProblemRepository()
    private val userRepository = UserRepository()
    private val db = FirebaseFirestore.getInstance()

    private val tema: String = savedStateHandle["tema"] ?: ""
    private val isReviewMode: Boolean = savedStateHandle["isReviewMode"] ?: false
    /**
     * For a tema of CHAOS_ESO_3 this yields ESO_3, and the game loads the whole course. Any other
     * tema leaves it null, and the game uses that topic's problems.
     */
    private val chaosCourse: String? = if (tema.startsWith("CHAOS_")) tema.removePrefix("CHAOS_") else null

    private val _uiState = MutableStateFlow(RoomSelectUiState(temaName = tema, isReviewMode = isReviewMode))
    val uiState: StateFlow<RoomSelectUiState> = _uiState.asStateFlow()

    // Fondo de las salas de esta partida
    private val _selectedBackground = MutableStateFlow<Int?>(R.drawable.bg_1)
    val selectedBackground: StateFlow<Int?> = _selectedBackground.asStateFlow()

    /**
     * The loaded problems are kept alongside the rooms so that saveResult can map each problem id
     * back to its topic.
     */
    private var problems: List<ProblemModel> = emptyList()
    /**
     * Problem ids are listed in answer order. processProblemResult fills them and saveResult
     * copies them into the history item.
     */
    private val correctIds = mutableListOf<String>()
    private val failedIds = mutableListOf<String>()

    init {
        loadProblems()
    }

    private fun loadProblems() {
        correctIds.clear()
        failedIds.clear()
        // Replaces the whole state, so a restart drops the previous game's lives, counters and end
        // flags before the new problems arrive.
        _uiState.value = RoomSelectUiState(temaName = tema, isReviewMode = isReviewMode)
        viewModelScope.launch {
            try {
                val uid = userRepository.getUserId() ?: throw Exception("Usuario no autenticado")
                // Problemas de los profesores que tienen al alumno en su clase, y los propios
                val teacherIds = db.collectionGroup("students").whereEqualTo("uid", uid).get().await()
                    .documents.mapNotNull { it.reference.parent.parent?.id }
                // Each students document sits under a teacher's document, so parent.parent is that
                // teacher. Adding the student's own uid and removing duplicates means every
                // creator is queried once. A single failing query throws and sends the whole load
                // into the error state.
                val loaded = (teacherIds + uid).distinct().flatMap { creatorId ->
                    val result = if (chaosCourse != null) problemRepository.getChaosModeProblems(chaosCourse, creatorId)
                    else problemRepository.getScapeRoomProblems(tema, creatorId)
                    when (result) {
                        is Result.Success -> result.data
                        is Result.Error -> throw result.exception
                    }
                }
                // The problems are put in random order and capped at 15: 20 loaded problems give
                // 15 rooms, 4 give 4 rooms, and none gives an empty room list with maxLevels 0.
                problems = loaded.shuffled().take(15)
                // Levels are numbered from 1, matching the level numbers that getProblemIdForLevel
                // and processProblemResult look up.
                val rooms = problems.mapIndexed { index, p -> RoomData(index + 1, p.id, p.titulo) }
                _uiState.update { it.copy(isLoading = false, rooms = rooms, maxLevels = rooms.size, isGameReady = true) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    /**
     * Returns null when no room has that level number, for example 0 or a level past the last
     * room.
     */
    fun getProblemIdForLevel(level: Int): String? = _uiState.value.rooms.find { it.levelNumber == level }?.problemId

    /**
     * Marca la sala actual como superada o fallada. Un fallo quita una vida (salvo en repaso);
     * sin vidas la partida se pierde y tras la última sala se gana. Al acabar se guarda el resultado.
     */
    fun processProblemResult(isCorrect: Boolean, problemId: String?) {
        val state = _uiState.value
        // Results are ignored once the game is over or won, or when no rooms loaded, so a late
        // answer cannot change a finished game or save it a second time.
        if (state.isGameOver || state.isGameWon || state.rooms.isEmpty()) return
        val level = state.currentLevel
        // A null problemId still counts toward the counters below, but it is not listed in the
        // saved ids.
        problemId?.let { if (isCorrect) correctIds.add(it) else failedIds.add(it) }
        // With 3 lives, a wrong answer leaves 2. In review mode lives never drop, so the game
        // cannot be lost.
        val lives = if (isCorrect || state.isReviewMode) state.currentLives else state.currentLives - 1
        val gameOver = lives <= 0
        // Winning is checked against the room count: with 15 rooms, any answer on level 15 that
        // leaves lives wins, even a wrong one. On either ending the level stays where it is
        // instead of moving past the last room.
        val gameWon = !gameOver && level >= state.rooms.size
        _uiState.update {
            it.copy(
                rooms = it.rooms.map { room ->
                    if (room.levelNumber == level) room.copy(isCompleted = isCorrect, isFailed = !isCorrect) else room
                },
                currentLives = lives,
                correctAnswersCount = it.correctAnswersCount + if (isCorrect) 1 else 0,
                failedAnswersCount = it.failedAnswersCount + if (isCorrect) 0 else 1,
                currentLevel = if (gameOver || gameWon) level else level + 1,
                isGameOver = gameOver,
                isGameWon = gameWon
            )
        }
        // The result is saved after the update so that saveResult reads the final counters and
        // room list.
        if (gameOver || gameWon) saveResult(gameWon)
    }

    private fun saveResult(victoria: Boolean) {
        // Without a signed-in user the result is not saved.
        val uid = userRepository.getUserId() ?: return
        val state = _uiState.value
        // Maps each problem id to its topic. Correct ids on topics X, X and Y give aciertosPorTema
        // {X=2, Y=1}, and ids not in the current problem list are dropped by mapNotNull.
        val temaOf = problems.associate { it.id to it.tema }
        // El modo caos se guarda con la marca "Modo Caos:" y reparte las estadísticas por tema
        val temaJugado = if (chaosCourse != null) {
            "Modo Caos: " + (Course.entries.find { it.name == chaosCourse }?.label ?: chaosCourse)
        } else tema
        val item = ScapeRoomHistoryItem(
            temaJugado = temaJugado,
            aciertos = state.correctAnswersCount,
            fallos = state.failedAnswersCount,
            totalNiveles = state.rooms.size,
            fueVictoria = victoria,
            problemasCorrectos = correctIds.toList(),
            problemasFallados = failedIds.toList(),
            aciertosPorTema = correctIds.mapNotNull { temaOf[it] }.groupingBy { it }.eachCount(),
            fallosPorTema = failedIds.mapNotNull { temaOf[it] }.groupingBy { it }.eachCount()
        )
        // The write is launched in viewModelScope and nothing waits for it; the end state has
        // already been published.
        viewModelScope.launch { userRepository.saveScapeRoomResult(uid, item) }
    }

    fun restartGame() {
        loadProblems()
    }

    fun dismissGameOver() {
        // Clears only the game-over flag; lives, level and rooms keep their final values.
        _uiState.update { it.copy(isGameOver = false) }
    }
}
