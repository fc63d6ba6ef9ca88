/*
 * Follows a daily challenge across two accounts in the UI. The teacher deletes an old challenge
 * and creates a new one for a photo problem, the student solves it by sending a photo, and the
 * teacher grades it from the inbox; both then check the history. RetosSeed writes the fixture
 * documents directly to the substitute before the app reads them. The single test runs these steps
 * in order, and each part depends on the data left by the part before it.
 */
package com.obberex.mathapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Datos de J9 creados en el sustituto, como los dejarían el banco de problemas y la sala (J5, J7). */
internal object RetosSeed {
    /** Imagen pequeña en Base64, como guarda la app las imágenes de los problemas. */
    fun imageBase64(): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    /** Problema en `problemas` con su id como campo, igual que lo deja el banco de problemas. */
    fun problem(id: String, creator: String, titulo: String, tipo: String, curso: String, tema: String) =
        docRef("problemas/$id").set(
            mapOf("id" to id, "idCreador" to creator, "titulo" to titulo, "enunciado" to "Enunciado de $titulo",
                "tipo" to tipo, "curso" to curso, "tema" to tema, "imagenDescriptiva" to imageBase64())
        )

    /** Vincula al alumno con el profesor como lo hace la sala (J7). */
    fun link(teacher: String, student: String, name: String) =
        docRef("usuarios/$teacher/students/$student").set(mapOf("uid" to student, "name" to name, "linkedAt" to Timestamp.now()))
}

/**
 * J9: retos diarios, del profesor que los crea al alumno que los resuelve y de vuelta a la corrección.
 * Ancho de 320dp: con más, el diálogo con campo de texto no llega a quedar inactivo (robolectric#8460).
 */
@Config(qualifiers = "w320dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class DailyChallengeJobTest : AppTest() {

    private fun logOut() {
        compose.onNodeWithText("Mi Perfil").performClick()
        // The profile loads asynchronously, so the test waits for the log-out button to exist
        // before clicking it.
        compose.waitUntil(5000) { compose.onAllNodesWithContentDescription("Cerrar sesión").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Cerrar sesión").performClick()
        waitForText("Iniciar Sesión")
    }

    /** Elige mañana en el selector de fecha (pasando de mes si hace falta) y lo acepta. */
    private fun pickTomorrow() {
        // Tomorrow is taken in UTC. When it falls on the 1st, the picker first moves to the next
        // month so that the day is visible.
        val tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1)
        if (tomorrow.dayOfMonth == 1) compose.onNodeWithContentDescription("Change to next month").performClick()
        compose.waitForIdle()
        // Day cells are found by their US English label of month name, day number and year.
        // Substring matching is used because the label holds more text, and isEnabled keeps the
        // search to selectable cells.
        val day = tomorrow.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
        compose.onNode(hasText(day, substring = true) and isEnabled()).performClick()
        compose.onNodeWithText("OK").performClick()
    }

    /** "Ver todo" de la tarjeta de retos (la tercera, tras tests y scape rooms) abre el historial completo. */
    private fun openFullChallengeHistory() {
        compose.onAllNodesWithText("Ver todo")[2].performScrollTo().performClick()
        waitForText("Historial de retos")
        waitForText("Área del círculo")
    }

    @Test
    fun teacherCreatesStudentSolvesTeacherGradesAndBothSeeTheHistory() {
        val teacher = createAccount("profe@gmail.com", "Pablo Profesor", "PROFESOR")
        val student = createAccount("ana@gmail.com", "Ana Alumna", "ALUMNO")
        RetosSeed.link(teacher, student, "Ana Alumna")
        RetosSeed.problem("p1", teacher, "Área del círculo", "IMAGE", "ESO_3", "ESO3_AREAS_VOL")
        RetosSeed.problem("p2", "otro", "Teorema de Tales", "IMAGE", "ESO_4", "ESO4_SEMEJANZA")
        RetosSeed.problem("p3", teacher, "Test de potencias", "TEST", "ESO_3", "ESO3_POTENCIAS")
        // Seeds a challenge that expires one day from now (86 400 000 ms = 24 h), which the
        // teacher must see and delete first.
        docRef("daily_challenges/viejo").set(mapOf("problemId" to "p1", "title" to "Reto viejo", "createdBy" to teacher,
            "timestampPosted" to 1L, "timestampExpires" to System.currentTimeMillis() + 86_400_000L))

        // Profesor: su lista, borra un reto y crea otro con un problema de foto propio.
        signInThroughUi("profe")
        waitForText("Mi Perfil")
        compose.onNodeWithText("Mi Perfil").performClick()
        waitForText("Retos diarios")
        compose.onNodeWithText("Retos diarios").performClick()
        waitForText("Reto viejo")
        compose.onNodeWithContentDescription("Borrar reto").performClick()
        compose.onNodeWithText("Borrar").performClick()
        waitForText("Aún no has creado ningún reto.")
        compose.onNodeWithText("Nuevo reto", useUnmergedTree = true).performClick()
        waitForText("Área del círculo")
        // The picker lists photo problems from other creators too, such as p2, but it leaves out
        // the TEST problem p3.
        compose.onNodeWithText("Teorema de Tales").assertExists()
        compose.onNodeWithText("Test de potencias").assertDoesNotExist()
        compose.onNodeWithText("Curso: Todos").performClick()
        // hasAnyAncestor(isPopup()) picks the menu entry. The wait that follows confirms that p2,
        // an ESO_4 problem, drops out of the list.
        compose.onNode(hasText("3º de la ESO") and hasAnyAncestor(isPopup())).performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("Teorema de Tales").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Área del círculo").performClick()
        compose.onNodeWithText("Crear reto", useUnmergedTree = true).performClick()
        // The dialog's create button stays disabled until a date has been chosen.
        compose.onNodeWithText("Crear Reto").assertIsNotEnabled()
        compose.onNode(hasContentDescription("Elegir fecha") and hasAnyAncestor(isDialog())).performClick()
        pickTomorrow()
        compose.onNodeWithText("Crear Reto").performClick()
        // The new challenge then appears in the teacher's list together with its closing date.
        waitForText("Disponible hasta el", substring = true)
        compose.onNodeWithText("Área del círculo").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        logOut()

        // Alumno: ve el reto de su profesor, no puede enviar sin foto, elige una y la envía.
        signInThroughUi("ana")
        waitForText("MiniGame")
        compose.onNodeWithText("MiniGame").performClick()
        // The student reaches the teacher's challenge through the MiniGame tab's high difficulty.
        compose.onNodeWithText("Dificultad alta").performClick()
        waitForText("Resolver")
        compose.onNodeWithText("Área del círculo").performClick()
        waitForText("Enunciado de Área del círculo")
        // Sending is disabled until a photo has been chosen.
        compose.onNodeWithText("Enviar Solución").assertIsNotEnabled()
        compose.onNodeWithText("Tocar para seleccionar").performClick()
        // Una foto de cámara a tamaño completo (3200×3200); se envía reducida.
        val solution = File(compose.activity.cacheDir, "solucion.jpg").apply { writeBytes(photo(3200, Bitmap.CompressFormat.JPEG)) }
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // The file is returned to the pending picker request as the user's choice.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(solution)))
        compose.onNodeWithText("Enviar Solución").performClick()
        waitForText("Completado", timeoutMs = 30_000) // la foto grande se reduce antes de enviarse
        assertEquals("¡Solución enviada!", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithText("Mi Perfil").performClick()
        // The profile lists the submission as pending until the teacher grades it.
        waitForText("Pendiente")
        compose.onNodeWithText("Pendiente").performScrollTo().performClick()
        waitForText("Detalle del reto")
        compose.onNodeWithContentDescription("Foto de la solución").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        openFullChallengeHistory()
        compose.onNodeWithContentDescription("Volver").performClick()
        logOut()

        // Profesor: corrige la entrega desde el buzón y ve el historial del alumno con la nota.
        signInThroughUi("profe")
        waitForText("Mi Perfil")
        compose.onNodeWithText("Mi Perfil").performClick()
        waitForText("Buzón")
        compose.onNodeWithText("Buzón").performClick()
        waitForText("Ana Alumna")
        compose.onNodeWithText("Ana Alumna").performClick()
        waitForText("Solución del alumno")
        compose.onNodeWithContentDescription("Solución del alumno").assertExists()
        // Grading it as correct empties the inbox. Both global counters of the student then read
        // 1: one question counted, answered correctly.
        compose.onNodeWithText("Correcto").performClick()
        waitForText("No hay soluciones pendientes de corregir.")
        assertEquals(listOf(1L, 1L), listOf("globalAciertos", "globalTotalPreguntas").map { doc("usuarios/$student").getLong("estadisticas.$it") })
        compose.onNodeWithContentDescription("Volver").performClick()
        waitForText("Ana Alumna")
        // Back in the student list, the student's history now shows the challenge as Correcto.
        compose.onNodeWithText("Ana Alumna").performScrollTo().performClick()
        waitForText("Correcto")
        compose.onNodeWithText("Correcto").performScrollTo().performClick()
        waitForText("Detalle del reto")
        compose.onNodeWithText("Correcto").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        // The teacher reaches the same full history screen that the student opened earlier.
        openFullChallengeHistory()
    }
}
