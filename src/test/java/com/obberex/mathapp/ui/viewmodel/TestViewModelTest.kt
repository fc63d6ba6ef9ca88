/*
 * Plays a three-question test inside a started session through TestViewModel, then checks the
 * scoring and the saved history. Problems, the test and the session are written first. The view
 * model then loads the test's problems and the session's long id. The answer helper backdates the
 * question start time between submitAnswer and moveToNextProblem, which controls the elapsed time
 * that the time bonus depends on.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.Test
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.SessionRepository
import com.obberex.mathapp.data.repository.UserRepository
import com.obberex.mathapp.docRef
import com.obberex.mathapp.resetFirebase
import com.obberex.mathapp.signUp
import com.obberex.mathapp.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test as JTest
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestViewModelTest {

    @Before
    fun setUp() = resetFirebase()

    /** Responde la pregunta actual como si hubieran pasado [secondsAgo] segundos desde que apareció. */
    private fun answer(vm: TestViewModel, answer: String, secondsAgo: Long) {
        vm.submitAnswer(answer)
        // The start time is changed after submitAnswer and before moveToNextProblem, and the score
        // is only read after the move.
        vm.questionStartTime = System.currentTimeMillis() - secondsAgo * 1000
        vm.moveToNextProblem()
    }

    @JTest
    fun correctAnswerScores500PlusBonusWithinSeventyPercentOfTheLimit() {
        val hostId = signUp("profe@colegio.es")
        docRef("problemas/p1").set(ProblemModel(id = "p1", tipo = "TEST", tema = "A", opciones = listOf("1", "2"), solucionTest = 1))
        docRef("problemas/p2").set(ProblemModel(id = "p2", tipo = "INPUT", tema = "A", solucionRespuesta = "2x"))
        docRef("problemas/p3").set(ProblemModel(id = "p3", tipo = "TEST", tema = "B", opciones = listOf("1", "2"), solucionTest = 0))
        docRef("tests/t1").set(Test(id = "t1", titulo = "Álgebra", id_creador = hostId, problemas = listOf("p1", "p2", "p3")))
        val repo = SessionRepository()
        val code = (runBlocking { repo.createSession(hostId, "t1", "Álgebra", 1, false) } as Result.Success).data
        val uid = signUp("ana@colegio.es")
        runBlocking { repo.joinSession(code, uid, "Ana"); repo.startGame(code) }

        val vm = TestViewModel(SavedStateHandle(mapOf("testId" to "t1", "sessionId" to code)))
        // sessionLongId must be ready because the history lookup below uses it as the item id.
        waitUntil { vm.uiState.value.problems.size == 3 && vm.uiState.value.sessionLongId.isNotEmpty() }

        // Límite 60 s: pasado el 70 % (42 s) no hay bonus; a 21 s el bonus es la mitad de 500
        answer(vm, "2", secondsAgo = 45)
        // "2" is the option at p1's solucionTest index 1, and 45 s earns no bonus, leaving 500.
        assertEquals(500, vm.uiState.value.score)
        answer(vm, " 2 X ", secondsAgo = 21)
        // " 2 X " is accepted for 2x, giving 500 + 500 + 250 = 1250. The lower bound lets the
        // bonus shrink for the milliseconds spent before scoring.
        assertTrue(vm.uiState.value.score in 1245..1250)
        val beforeWrong = vm.uiState.value.score
        answer(vm, "2", secondsAgo = 1)
        assertTrue(vm.uiState.value.isFinished)
        // "2" is not p3's option 0, so the wrong last answer adds nothing and ends the test.
        assertEquals(beforeWrong, vm.uiState.value.score)

        val history = UserRepository()
        // Polls until the finished test has been saved under the session's long id.
        waitUntil { runBlocking { history.getTestDetails(uid, vm.uiState.value.sessionLongId) } is Result.Success }
        val item = (runBlocking { history.getTestDetails(uid, vm.uiState.value.sessionLongId) } as Result.Success).data
        // The stored puntuacion equals the final score, with 2 correct and 1 wrong out of 3.
        assertEquals(listOf(beforeWrong, 2, 1, 3), listOf(item.puntuacion, item.aciertos, item.fallos, item.totalPreguntas))
        assertEquals("Álgebra", item.testTitulo)
    }
}
