/*
 * Tests a live session as the student sees it, while direct repository calls play the teacher's
 * device. seedTest writes two problems and a test that refers to them, host opens a session on
 * that test and returns the join code, and enterCode types the code on the student's screen. The
 * test then starts the game, answers both questions, finishes the game, and checks the ranking and
 * the saved history entry.
 */
package com.obberex.mathapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.Test as TestDoc
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.SessionRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pruebas compartidas de la sesión en directo: un test de dos preguntas y una sala. */
internal val sessions = SessionRepository()

/** Un test con una pregunta TEST y otra INPUT (límites en segundos por problema, si se dan). */
internal fun seedTest(hostId: String, limits: Map<String, Long> = emptyMap()) {
    // solucionTest 0 marks the first option, "2", as the correct one.
    docRef("problemas/p1").set(ProblemModel(id = "p1", tipo = "TEST", tema = "ALGEBRA", enunciado = "¿Cuánto es 1+1?", opciones = listOf("2", "3"), solucionTest = 0))
    docRef("problemas/p2").set(ProblemModel(id = "p2", tipo = "INPUT", tema = "ALGEBRA", enunciado = "Deriva x^2", solucionRespuesta = "2x"))
    docRef("tests/t1").set(TestDoc(id = "t1", titulo = "Álgebra", id_creador = hostId, problemas = listOf("p1", "p2"), tiemposLimite = limits))
}

/** El profesor abre una sala desde su dispositivo; devuelve el código. */
internal fun host(hostId: String, groupSize: Int = 1, random: Boolean = false): String =
    (runBlocking { sessions.createSession(hostId, "t1", "Álgebra", groupSize, random) } as Result.Success).data

/** Escribe el código en la pestaña Test y pulsa Continuar. */
internal fun AppTest.enterCode(code: String) {
    waitForText("Código de 6 caracteres")
    compose.onNode(hasText("Código de 6 caracteres") and hasSetTextAction()).performTextInput(code)
    compose.onNodeWithText("Continuar").performClick()
}

/** J7: un alumno entra con el código, juega el test, ve la clasificación y su resultado queda guardado. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionJobTest : AppTest() {
    @Test
    fun studentPlaysASessionHostedByTheTeacher() {
        val hostId = createAccount("profe@gmail.com", "Profe Pérez", "PROFESOR")
        val anaId = createAccount("ana@gmail.com", "Ana Alumna", "ALUMNO")
        seedTest(hostId)
        val code = host(hostId)
        signInThroughUi("ana")
        enterCode(code)
        waitForText("Sala de Espera")
        waitForText("Ana Alumna")

        // The teacher's side starts the game through the repository, which moves the student out
        // of the waiting room to the first question.
        runBlocking { sessions.startGame(code) }
        waitForText("¿Cuánto es 1+1?")
        compose.onNodeWithText("2").performClick()
        waitForText("Continuar")
        compose.onNodeWithText("Continuar").performClick()
        // The prompt was stored as x^2, so seeing x² shows that it went through the LaTeX
        // conversion.
        waitForText("Deriva x²")
        // The expected answer is 2x, and this input with a space and a capital X is still marked
        // correct.
        compose.onNode(hasText("Tu respuesta:") and hasSetTextAction()).performTextInput("2 X")
        compose.onNodeWithText("Siguiente Pregunta").performClick()
        waitForText("¡Correcto!")
        compose.onNodeWithText("Continuar").performClick()
        waitForText("¡Has terminado!")

        // El dispositivo del profesor ve que todos han terminado y cierra la partida
        waitUntil { doc("sessions/$code/participants/$anaId").getBoolean("finished") == true }
        runBlocking { sessions.finishGame(code) }
        waitForText("Clasificación")
        waitForText("Ana Alumna")
        // The history entry is keyed by the session document's id field, not by the join code.
        val saved = doc("usuarios/$anaId/historial_tests/${doc("sessions/$code").getString("id")}")
        assertEquals(2L, saved.getLong("aciertos"))
        // Two correct answers score at least 1000 points, and the screen shows the stored score
        // followed by pts.
        assertTrue(saved.getLong("puntuacion")!! >= 1000)
        compose.onNodeWithText("${saved.getLong("puntuacion")} pts").assertExists()

        compose.onNodeWithText("Salir").performClick()
        waitForText("Introduce el código de sesión", substring = true)
        // Leaving the session removes the student's participant document.
        waitUntil { !doc("sessions/$code/participants/$anaId").exists() }
    }
}
