/*
 * Walks a teacher account through its profile: sessions, the class list with one student's
 * profile, a photo change, unlinking, a teacher invitation and a mass message. Three students are
 * linked directly in the store and one of them gets the shared seeded results. Later steps read
 * the store to confirm what the screens did. Each step depends on the ones before it: the unlink
 * leaves two students, and the message step's counts rely on that.
 */
package com.obberex.mathapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.Participant
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J11: el profesor recorre su perfil, sus sesiones, su clase, invita a un profesor y escribe a sus alumnos. */
@RunWith(RobolectricTestRunner::class)
class TeacherProfileJobTest : AppTest() {

    private fun back() = compose.onNodeWithContentDescription("Volver").performClick()
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    /**
     * Reads the sent-message collection straight from the store for the message assertions.
     */
    private fun messages() = FirebaseFirestore.getInstance().collection("messages_sent").get().result.documents

    @Test
    fun teacherRunsProfileClassInvitationAndMessages() {
        val profe = createAccount("marta@gmail.com", "Marta Profesora", "PROFESOR")
        // Each email is built from the lowercase first name, and each student is linked under the
        // teacher's students collection with a name and a link time.
        val alumnos = listOf("Luis Alumno", "Ana Alumna", "Pablo Alumno").map { nombre ->
            val uid = createAccount(nombre.substringBefore(' ').lowercase() + "@gmail.com", nombre, "ALUMNO")
            docRef("usuarios/$profe/students/$uid").set(mapOf("uid" to uid, "name" to nombre, "linkedAt" to System.currentTimeMillis()))
            uid
        }
        // Only the first two ids are needed; the third student is there just to be part of the
        // class.
        val (luis, ana) = alumnos
        seedStudentResults(luis)

        signInThroughUi("marta")
        waitForText("MiniGame")
        compose.onNodeWithText("Mi Perfil").performClick()
        waitForText("Marta Profesora")
        waitForText("Pablo Alumno")
        waitForText("Todavía no has dirigido ninguna sesión")

        // Una sesión dirigida mientras tanto aparece al volver a la pestaña del perfil
        val participantes = listOf(Participant(luis, "Luis Alumno", -1, true, 30), Participant(ana, "Ana Alumna", -1, true, 20))
        // The report is written after the profile has loaded, and leaving and reopening the
        // profile tab is what brings it onto the screen.
        runBlocking { UserRepository().saveTeacherSessionReport(profe, "ses1", "Test de potencias", "01/02/2025", participantes, false) }
        compose.onNodeWithText("MiniGame").performClick()
        compose.onNodeWithText("Mi Perfil").performClick()

        // Sesiones: lista completa e informe con el detalle de un alumno
        waitForText("Test de potencias")
        compose.onAllNodesWithText("Ver todo")[0].performClick()
        waitForText("Historial de sesiones")
        compose.onNodeWithText("Test de potencias").performClick()
        waitForText("Informe de la sesión")
        compose.onNodeWithText("Luis Alumno").performClick()
        // These figures match the test result seeded for this student under the same session id.
        waitForText("Aciertos: 3 · Fallos: 1 · Preguntas: 4")
        back(); waitForText("Historial de sesiones"); back()

        // Clase: lista completa y perfil de un alumno (historial, foto, desvincular)
        waitForText("Ver todo")
        compose.onAllNodesWithText("Ver todo")[1].performScrollTo().performClick()
        waitForText("Ana Alumna")
        compose.onNodeWithText("Luis Alumno").performClick()
        waitForText("PERFIL DEL ALUMNO")
        waitForText("Test de potencias")
        compose.onNodeWithText("Reto del lunes").performScrollTo()
        compose.onNodeWithText("75 % (3/4)").performScrollTo()
        openFullHistories()

        // The file is handed back to the activity as the result of the picker it started. The test
        // then waits up to 30 s for the new photoUrl and checks that the class entry holds the
        // same value.
        val png = File.createTempFile("foto", ".png")
        png.writeBytes(photo())
        compose.onNodeWithContentDescription("Foto de perfil").performScrollTo().performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitUntil(30_000) { doc("usuarios/$luis").getString("photoUrl") != null }
        assertEquals(doc("usuarios/$luis").getString("photoUrl"), doc("usuarios/$profe/students/$luis").getString("photoUrl"))

        compose.onNodeWithText("Desvincular Alumno").performScrollTo().performClick()
        waitForText("Confirmar Desvinculación")
        compose.onNodeWithText("Desvincular").performClick()
        waitForText("Mis alumnos")
        // Unlinking removes the student's entry from the teacher's class, and the profile then no
        // longer lists that name.
        assertFalse(doc("usuarios/$profe/students/$luis").exists())
        back()
        waitForText("Marta Profesora")
        waitUntil { compose.onAllNodesWithText("Luis Alumno").fetchSemanticsNodes().isEmpty() }

        // Invitación: el código se muestra y queda guardado 24 h sin usar
        compose.onNodeWithText("Invitar a un profesor").performScrollTo().performClick()
        waitForText("Invitar profesor")
        // Exactly one invitation must exist, and its document id is the code the dialog shows.
        val invitacion = FirebaseFirestore.getInstance().collection("invitaciones").get().result.documents.single()
        waitForText(invitacion.id)
        val restante = invitacion.getLong("expirationTimestamp")!! - System.currentTimeMillis()
        // The expiry must lie 23 to 24 hours ahead, that is 82,800,000 to 86,400,000 ms, which
        // leaves room for the time spent since the invitation was written.
        assertTrue(restante in (23 * 3600_000L)..(24 * 3600_000L))
        compose.onNodeWithText("Cerrar").performClick()

        // Mensaje: se rechaza sin título, contenido o destinatarios; búsqueda y selección
        compose.onNodeWithText("Enviar mensaje").performClick()
        waitForText("Mensaje masivo")
        // The send button is found once in the unmerged tree and pressed three times: with empty
        // fields, with nobody selected and with one student selected.
        val enviar = compose.onNodeWithText("ENVIAR", useUnmergedTree = true)
        enviar.performClick()
        assertEquals("Faltan el título, el contenido o los alumnos", ShadowToast.getTextOfLatestToast())
        field("Título del mensaje").performTextInput("Tutoría")
        field("Contenido del mensaje").performTextInput("Mañana a las 10")
        field("Buscar alumno").performTextInput("ana")
        waitForText("Ana Alumna")
        compose.onNodeWithText("Pablo Alumno").assertDoesNotExist()
        // Two are selected although the search shows only one, because the class holds two
        // students after the unlink above.
        compose.onNodeWithText("Todos").performClick()
        waitForText("Seleccionados: 2")
        compose.onNodeWithText("Ninguno").performClick()
        waitForText("Seleccionados: 0")
        enviar.performClick()
        // With nobody selected, the send writes nothing.
        assertTrue(messages().isEmpty())
        compose.onNodeWithText("Ana Alumna").performClick()
        waitForText("Seleccionados: 1")
        enviar.performClick()
        compose.waitUntil(5000) { messages().isNotEmpty() }
        assertEquals("Mensaje enviado a 1 alumnos", ShadowToast.getTextOfLatestToast())
        // The single message lists only the chosen student's id as its recipient.
        assertEquals(listOf(ana), messages().single().get("recipientIds"))

        // Historial de mensajes enviados con los nombres de sus destinatarios
        waitForText("Mensajes enviados")
        compose.onNodeWithText("Mensajes enviados").performClick()
        waitForText("Tutoría")
        waitForText("Para: Ana Alumna")
    }
}
