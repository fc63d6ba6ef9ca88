/*
 * Plays scape-room games through RoomSelectViewModel on problems written straight to Firestore.
 * game builds the view model from saved state with the topic and the review flag, then waits for
 * loading to finish. play feeds each result against the problem of the current level, so results
 * apply to rooms in order, and history polls until the saved game appears. The tests cover lives
 * and losing, winning and restarting, review mode, and chaos-mode problem selection with per-topic
 * stats.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.data.model.TopicStats
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.UserRepository
import com.obberex.mathapp.docRef
import com.obberex.mathapp.resetFirebase
import com.obberex.mathapp.signUp
import com.obberex.mathapp.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomSelectViewModelTest {
    private lateinit var uid: String

    @Before
    fun setUp() {
        resetFirebase()
        uid = signUp("ana@colegio.es")
    }

    /**
     * The defaults give a TEST problem for ESO3_POTENCIAS in ESO_3; tests override a single field
     * to exclude a problem.
     */
    private fun problem(id: String, creator: String, tema: String = "ESO3_POTENCIAS", curso: String = "ESO_3", tipo: String = "TEST") =
        docRef("problemas/$id").set(ProblemModel(id = id, idCreador = creator, titulo = id, tipo = tipo, curso = curso, tema = tema))

    private fun game(tema: String, review: Boolean = false): RoomSelectViewModel {
        val vm = RoomSelectViewModel(SavedStateHandle(mapOf("tema" to tema, "isReviewMode" to review)))
        waitUntil { !vm.uiState.value.isLoading }
        return vm
    }

    private fun play(vm: RoomSelectViewModel, vararg results: Boolean) = results.forEach {
        vm.processProblemResult(it, vm.getProblemIdForLevel(vm.uiState.value.currentLevel))
    }

    private fun history(): List<ScapeRoomHistoryItem> {
        // The game is saved asynchronously, so this polls and then reads the list again.
        waitUntil { (runBlocking { UserRepository().getAllScapeRoomHistory(uid) } as Result.Success).data.isNotEmpty() }
        return (runBlocking { UserRepository().getAllScapeRoomHistory(uid) } as Result.Success).data
    }

    @Test
    fun eachFailureCostsALifeAndTheGameIsLostAtZero() {
        (1..5).forEach { problem("p$it", uid) }
        val vm = game("ESO3_POTENCIAS")
        assertEquals(5, vm.uiState.value.rooms.size)

        play(vm, false, true, false)
        // Lives start at 3 and each result advances one level: false, true, false ends at level 4
        // with 1 life.
        assertEquals(listOf(1, 4), listOf(vm.uiState.value.currentLives, vm.uiState.value.currentLevel))
        play(vm, false, true)
        val s = vm.uiState.value
        assertTrue(s.isGameOver)
        // The failure at level 4 takes the last life without advancing, and the later true is
        // ignored, so the counts stay at 1 and 3.
        assertEquals(listOf(0, 4, 1, 3), listOf(s.currentLives, s.currentLevel, s.correctAnswersCount, s.failedAnswersCount))
        assertEquals(listOf(true, false, true, true, false), s.rooms.map { it.isFailed })

        val saved = history().single()
        assertEquals(listOf("ESO3_POTENCIAS", false, 1, 3), listOf(saved.temaJugado, saved.fueVictoria, saved.aciertos, saved.fallos))
    }

    @Test
    fun theLastRoomWinsAndReviewModeKeepsTheLives() {
        (1..2).forEach { problem("p$it", uid) }
        val vm = game("ESO3_POTENCIAS")
        play(vm, true, false)
        assertTrue(vm.uiState.value.isGameWon)
        // Failing the last room still ends in victory, with one life lost and the level left at 2.
        assertEquals(listOf(2, 2), listOf(vm.uiState.value.currentLives, vm.uiState.value.currentLevel))
        assertTrue(history().single().fueVictoria)

        vm.restartGame()
        waitUntil { !vm.uiState.value.isLoading }
        assertFalse(vm.uiState.value.isGameWon)
        // restartGame reloads the game and resets level, lives and the correct count.
        assertEquals(listOf(1, 3, 0), listOf(vm.uiState.value.currentLevel, vm.uiState.value.currentLives, vm.uiState.value.correctAnswersCount))

        val review = game("ESO3_POTENCIAS", review = true)
        play(review, false, false)
        assertTrue(review.uiState.value.isGameWon)
        // Review mode wins after two failures and keeps all three lives.
        assertEquals(3, review.uiState.value.currentLives)
    }

    @Test
    fun chaosModeUsesTheCourseProblemsOfTheStudentsTeacherAndSavesPerTopic() {
        // Links the student under the teacher profe, whose problems the chaos game must use.
        docRef("usuarios/profe/students/$uid").set(mapOf("uid" to uid, "name" to "Ana"))
        problem("a", "profe", tema = "ESO3_FRACCIONES")
        problem("b", "profe", tema = "ESO3_SISTEMAS")
        problem("c", "profe", tema = "ESO4_LOGARITMOS", curso = "ESO_4")
        problem("d", "profe", tipo = "IMAGE")
        problem("e", "otroProfe")
        val vm = game("CHAOS_ESO_3")
        // c is ESO_4, d is IMAGE and e belongs to another teacher, so only a and b become rooms.
        assertEquals(setOf("a", "b"), vm.uiState.value.rooms.map { it.problemId }.toSet())

        val temaOf = mapOf("a" to "ESO3_FRACCIONES", "b" to "ESO3_SISTEMAS")
        // Room order is not fixed, so levels are mapped back to topics before playing.
        val first = temaOf.getValue(vm.getProblemIdForLevel(1)!!)
        val second = temaOf.getValue(vm.getProblemIdForLevel(2)!!)
        play(vm, true, false)

        assertEquals("Modo Caos: 3º de la ESO", history().single().temaJugado)
        val stats = (runBlocking { UserRepository().getUserStats(uid) } as Result.Success).data
        // Each chaos room counts toward its own topic: the first level's topic gets 1 of 1 and the
        // second's gets 0 of 1.
        assertEquals(mapOf(first to TopicStats(1, 1), second to TopicStats(0, 1)), stats.porTemas)
    }
}
