/*
 * Drives the live-session rules end to end under Robolectric, combining UI actions on the
 * signed-in device with direct `sessions` calls that act for the other devices and for the
 * teacher. Each test first calls `accounts` to create the host and Ana and seed a test, then opens
 * a room with `host`. It then checks both what the screen shows and what the Firestore documents
 * under `sessions` and `usuarios` hold afterwards. `accounts` must run before anything reads
 * `hostId` or `anaId`, because both are `lateinit` and are set only there.
 */
package com.obberex.mathapp

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.SessionStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J7 por reglas: errores al unirse, la sala (grupos, expulsar, vincular), el grupo y lo que queda guardado. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionRulesTest : AppTest() {
    /**
     * Set only by `accounts()`; reading either one before that throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var hostId: String
    private lateinit var anaId: String

    /**
     * `limits` goes unchanged to `seedTest`; the empty default suits tests that don't depend on
     * question timing.
     */
    private fun accounts(limits: Map<String, Long> = emptyMap()) {
        hostId = createAccount("profe@gmail.com", "Profe Pérez", "PROFESOR")
        anaId = createAccount("ana@gmail.com", "Ana", "ALUMNO")
        seedTest(hostId, limits)
    }

    /**
     * `runBlocking` makes the join finish before the next UI wait or assertion, so a uid can enter
     * the room without any device UI.
     */
    private fun join(code: String, uid: String, name: String) = runBlocking { sessions.joinSession(code, uid, name) }

    /**
     * Only usable with a right answer: it waits for "¡Correcto!", so a wrong answer would leave
     * `waitForText` waiting until it gives up.
     */
    private fun answerInput(text: String) {
        compose.onNode(hasText("Tu respuesta:") and hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Siguiente Pregunta").performClick()
        waitForText("¡Correcto!")
        compose.onNodeWithText("Continuar").performClick()
    }

    @Test
    fun joinErrorsShowOnTheTestTab() {
        accounts()
        // `also` returns the room code while the game is started on it, giving a room that has
        // already begun.
        val started = host(hostId).also { runBlocking { sessions.startGame(it) } }
        val open = host(hostId).also { join(it, anaId, "Ana") } // la misma cuenta ya está en otro dispositivo
        signInThroughUi("ana")
        // Each pair is a code to type and the error it must produce: an unknown code, the started
        // room and the room Ana already occupies.
        for ((code, error) in listOf("ZZZZZZ" to "Código de sesión no válido", started to "La sesión ya ha comenzado",
                open to "Ya hay un dispositivo conectado con esta cuenta en la sala.")) {
            enterCode(code)
            waitForText(error)
            // Clearing the entry with "Borrar" makes the next `enterCode` start from an empty
            // field.
            compose.onNodeWithContentDescription("Borrar").performClick()
        }
        // None of the three refused attempts may have reached the waiting room.
        compose.onNodeWithText("Sala de Espera").assertDoesNotExist()
    }

    @Test
    fun studentPicksAGroupLeavesAndIsSentBackWhenKickedOrClosed() {
        accounts()
        // Group size 2 without `random`; Ana chooses her group herself below.
        val code = host(hostId, groupSize = 2)
        signInThroughUi("ana")
        enterCode(code)
        waitForText("Sin Asignar:")
        // The first "Unirse" button puts her in group index 0, which the participant document
        // confirms.
        compose.onAllNodesWithText("Unirse")[0].performClick()
        waitForText("Estás aquí")
        assertEquals(0L, doc("sessions/$code/participants/$anaId").getLong("groupIndex"))

        // After being kicked she can enter the same code again, so a kick does not block a later
        // rejoin.
        runBlocking { sessions.kickParticipant(code, anaId) }
        waitForText("Te han expulsado de la sala.")
        enterCode(code)
        waitForText("Sala de Espera")
        compose.onNodeWithText("Salir").performClick()
        compose.onNodeWithText("Confirmar").performClick()
        waitForText("Código de 6 caracteres")
        // Polled because the participant document is removed after the UI has already gone back to
        // code entry.
        waitUntil { !doc("sessions/$code/participants/$anaId").exists() }

        enterCode(code)
        waitForText("Sala de Espera")
        // Deleting the whole session while Ana is in the lobby must send her back with the
        // closed-room message.
        runBlocking { sessions.deleteSession(code) }
        waitForText("El profesor ha cerrado la sala.")
    }

    @Test
    fun teacherSharesATestRunsTheLobbyAndKeepsTheReport() {
        accounts()
        // Names are capitalised from the prefixes, for example "luis" becomes "Luis".
        val (luis, eva, raul) = listOf("luis", "eva", "raul").map { createAccount("$it@gmail.com", it.replaceFirstChar(Char::uppercase), "ALUMNO") }
        // Ana is already in the teacher's student list, so only Luis, Eva and Raul trigger the add
        // prompt on joining.
        docRef("usuarios/$hostId/students/$anaId").set(mapOf("uid" to anaId, "name" to "Ana"))
        signInThroughUi("profe")
        // The second argument to `onAllNodes` is `useUnmergedTree = true`, so the text is found
        // even when it sits inside a merged node.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Crear test"), true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Crear test"), true).performClick()
        waitForText("Álgebra")
        compose.onNodeWithContentDescription("Compartir").performClick()
        // Picks a group size of 2.
        compose.onNodeWithText("2").performClick()
        compose.onNodeWithText("Los alumnos eligen su grupo").assertExists()
        // Clicks the only radio button that is not yet selected, changing the assignment option
        // shown next to "Los alumnos eligen su grupo".
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton) and isNotSelected()).performClick()
        compose.onNodeWithText("Crear sala").performClick()
        waitForText("CODE: ", substring = true)
        // `single()` asserts that exactly one session exists. `result` is read without waiting, so
        // the query must already be complete at this point.
        val code = FirebaseFirestore.getInstance().collection("sessions").get().result.documents.single().id
        compose.onNodeWithText("CODE: $code").assertExists()

        // Los alumnos entran desde sus dispositivos; el profesor vincula a los que no son de su clase
        join(code, anaId, "Ana")
        // Ana shows up with no prompt because she is already one of the teacher's students.
        waitForText("Ana")
        for ((uid, name) in listOf(luis to "Luis", eva to "Eva", raul to "Raul")) {
            join(code, uid, name)
            waitForText("¿Quieres añadir a $name a tu lista de alumnos?")
            // Only Luis is added; Eva and Raul are cancelled, which the next two checks confirm in
            // Firestore.
            compose.onNodeWithText(if (name == "Luis") "Añadir" else "Cancelar").performClick()
        }
        waitUntil { doc("usuarios/$hostId/students/$luis").exists() }
        assertFalse(doc("usuarios/$hostId/students/$eva").exists())

        // Sin grupo no se puede empezar; se reparten y se expulsa al que sobra
        waitForText("Faltan asignaciones")
        compose.onNodeWithText("Empezar").assertIsNotEnabled()
        // Ana and Luis fill group 0 and Eva goes to group 1, which leaves Raul as the only
        // participant still "Sin grupo".
        runBlocking { for ((uid, g) in listOf(anaId to 0, luis to 0, eva to 1)) sessions.moveToGroup(code, uid, g, 2) }
        compose.waitUntil(5000) { compose.onAllNodesWithText("Sin grupo").fetchSemanticsNodes().size == 1 }
        // Targets the kick button whose sibling is Raul's name.
        compose.onNode(hasContentDescription("Echar") and hasAnySibling(hasText("Raul"))).performClick()
        waitUntil { !doc("sessions/$code/participants/$raul").exists() }
        waitForText("Grupo 2")
        compose.onNodeWithText("Empezar").assertIsEnabled().performClick()

        // Monitor: los alumnos terminan desde sus dispositivos; al acabar todos, clasificación por grupos
        waitForText("Test en Curso")
        // Three participants remain after Raul's removal, and none has reported a score yet.
        waitForText("0 / 3")
        // Two scores reported move the counter to "2 / 3"; the third score ends the game and shows
        // the ranking.
        runBlocking { sessions.updateParticipantScore(code, anaId, 1300); sessions.updateParticipantScore(code, luis, 1300) }
        waitForText("2 / 3")
        runBlocking { sessions.updateParticipantScore(code, eva, 900) }
        waitForText("Clasificación")
        compose.onNodeWithText("1300 pts").assertExists()
        compose.onNodeWithText("900 pts").assertExists()
        // A single node that lists both Ana and Luis is group 0 shown together in the ranking.
        compose.onNode(hasText("Ana", substring = true) and hasText("Luis", substring = true)).assertExists()
        // The report is stored under the session's long `id` field, not under the six-character
        // room code.
        val longId = doc("sessions/$code").getString("id")
        val report = doc("usuarios/$hostId/historial_sesiones_profesor/$longId")
        // Three participants and group mode, both read from the saved report.
        assertEquals(listOf(3L, true), listOf(report.getLong("totalParticipantes"), report.getBoolean("groupMode")))

        compose.onNodeWithText("Cerrar sesión").performClick()
        waitForText("Código de 6 caracteres")
        // Closing the session from the UI deletes its document.
        assertFalse(doc("sessions/$code").exists())
        compose.onNodeWithText("Mi Perfil").performClick()
        waitForText("Historial de clases")
        // The saved report stays reachable from the profile history after the session itself is
        // gone.
        compose.onNodeWithText("Álgebra").performScrollTo().performClick()
        waitForText("Informe de la sesión")
        waitForText("Clasificación por grupos")
        compose.onNodeWithText("Grupo 1").assertExists()
    }

    @Test
    fun leaderPlaysForTheGroupAndSavesEveryMembersResult() {
        accounts(limits = mapOf("p1" to 1L)) // la primera pregunta se agota en 1 s
        val code = host(hostId, groupSize = 2, random = true)
        join(code, "z-luis", "Luis") // su uid va detrás: Ana dirige el grupo
        signInThroughUi("ana")
        enterCode(code)
        waitForText("Sala de Espera")
        runBlocking { sessions.startGame(code) }
        waitForText("¿Cuánto es 1+1?")
        waitForText("Continuar") // tiempo agotado: se muestra la respuesta correcta
        compose.onNodeWithText("Continuar").performClick()
        waitForText("Deriva x²")
        // Only this second question is answered correctly, which gives one hit out of two.
        answerInput("2x")
        waitForText("¡Has terminado!")

        val longId = doc("sessions/$code").getString("id")
        // Luis never played on a device, yet the leader's result must be saved for him as well.
        for (uid in listOf(anaId, "z-luis")) {
            waitUntil { doc("usuarios/$uid/historial_tests/$longId").exists() }
            val saved = doc("usuarios/$uid/historial_tests/$longId")
            assertEquals(1L, saved.getLong("aciertos"))
            // The score is checked as a range rather than as an exact value.
            assertTrue(saved.getLong("puntuacion")!! in 500L..1000L)
            assertEquals(1L, doc("usuarios/$uid").getLong("estadisticas.totalPartidas"))
        }
        // Group 0's shared counter holds the leader's single hit.
        assertEquals(1L, doc("sessions/$code/groups/0").getLong("correctCount"))
        runBlocking { sessions.updateGroupProgress(code, 0, 2, 0, true) } // la sobrecarga sin acierto conserva el recuento
        assertEquals(1L, doc("sessions/$code/groups/0").getLong("correctCount"))
    }

    @Test
    fun randomGroupsFillThePlaceLeftBySomeoneWhoWentOut() {
        accounts()
        val code = host(hostId, groupSize = 2, random = true)
        // Four joiners in random groups of 2; "b" then leaves and "e" joins.
        listOf("a", "b", "c", "d").forEach { join(code, it, it) }
        runBlocking { sessions.leaveSession(code, "b") }
        join(code, "e", "e")
        // Worked example: "a" and "b" shared group 0 and "c" and "d" are in group 1, so when "b"
        // leaves, "e" takes the free place in group 0.
        assertEquals(listOf(0L, 1L, 1L, 0L), listOf("a", "c", "d", "e").map { doc("sessions/$code/participants/$it").getLong("groupIndex") })
    }

    @Test
    fun spectatorFollowsTheLeaderUntilTheTeacherCancels() {
        accounts(limits = mapOf("p1" to 1L))
        val code = host(hostId, groupSize = 2, random = true)
        join(code, "0-luis", "Luis") // su uid va delante: Luis dirige el grupo
        signInThroughUi("ana")
        enterCode(code)
        waitForText("Sala de Espera")
        runBlocking { sessions.startGame(code) }
        // Ana is not the leader, so she waits for Luis's answer.
        waitForText("Esperando a que Luis responda...")
        // Se le agota el tiempo a Ana, que espera a su líder; el líder pasa a la segunda pregunta
        compose.waitUntil(5000) { compose.onAllNodesWithText("¿Cuánto es 1+1?").fetchSemanticsNodes().isEmpty() }
        // Pushes group 0's progress directly, which moves Ana's screen to the second question in
        // spectator mode.
        runBlocking { sessions.updateGroupProgress(code, 0, 1, 700, false, true) }
        waitForText("Deriva x²")
        compose.onNodeWithText("Modo Espectador").assertExists()

        // Cancelling the session while Ana is spectating must show the cancelled message.
        runBlocking { sessions.updateSessionStatus(code, SessionStatus.CANCELLED) }
        waitForText("La sesión ha sido cancelada.")
    }
}
