/*
 * Holds a seeding helper and a navigation helper that both profile tests use, plus the student's
 * own profile test. The seed writes a test result and a scape room result through the user
 * repository, and a correct challenge submission straight into the store. The navigation helper
 * then expects exactly those rows in each full history.
 */
package com.obberex.mathapp

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.data.model.TopicResult
import com.obberex.mathapp.data.repository.TeacherRepository
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Deja como resultados de otros trabajos un test, un scape room y un reto corregido del alumno. */
fun seedStudentResults(alumno: String) = runBlocking {
    val repo = UserRepository()
    val hoy = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
    // The test result carries 3, 1 and 4, shown elsewhere as right, wrong and questions, plus one
    // topic with 3 of 4 right.
    repo.saveGameResult(alumno, TestHistoryItem("ses1", "Test de potencias", hoy, 3, 1, 4, 30, 95, listOf(TopicResult("ESO3_POTENCIAS", 3, 4))))
    // 15 right and 2 wrong make 17 questions for the logarithms topic.
    repo.saveScapeRoomResult(alumno, ScapeRoomHistoryItem(temaJugado = "ESO4_LOGARITMOS", aciertos = 15, fallos = 2, totalNiveles = 15, fueVictoria = true))
    // The submission points to challenge c1 and the challenge points to problem p1, whose
    // statement the challenge detail is expected to show.
    docRef("problemas/p1").set(mapOf("titulo" to "Área del círculo", "enunciado" to "Calcula el área de un círculo de radio 2"))
    docRef("daily_challenges/c1").set(mapOf("title" to "Reto del lunes", "problemId" to "p1"))
    docRef("daily_challenge_submissions/e1").set(
        mapOf("challengeId" to "c1", "studentId" to alumno, "timestamp" to System.currentTimeMillis(), "status" to "CORRECT")
    )
}

/**
 * Desde un perfil de alumno abre cada "Ver todo" (tests, scape rooms, retos), comprueba la fila que
 * dejó [seedStudentResults], abre su detalle y vuelve al perfil.
 */
fun AppTest.openFullHistories() {
    val listas = listOf("Historial de tests" to "Test de potencias", "Historial de Scape Rooms" to "Logaritmos", "Historial de retos" to "Reto del lunes")
    listas.forEachIndexed { i, (titulo, fila) ->
        waitForText("Ver todo")
        compose.onAllNodesWithText("Ver todo")[i].performScrollTo().performClick()
        waitForText(titulo)
        waitForText(fila)
        compose.onNode(hasText(fila)).performClick()
        waitForText("Detalle", substring = true)
        waitForText(listOf("Potencias y Radicales", "¡Scape Room superado!", "Calcula el área")[i], substring = true)
        // Two back presses are needed: one from the detail to the full list, then one from the
        // list to the profile, where the next round finds the links again.
        compose.onNodeWithContentDescription("Volver").performClick()
        waitForText(titulo)
        compose.onNodeWithContentDescription("Volver").performClick()
    }
}

/** J10: el alumno ve su perfil, sus historiales con su detalle y los mensajes de su profesor. */
@RunWith(RobolectricTestRunner::class)
class StudentProfileJobTest : AppTest() {

    private fun openAndBack(text: String, screenText: String, detail: String) {
        // The first match is taken because a row's text may match more than one node.
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
        waitForText(screenText)
        waitForText(detail, substring = true)
        compose.onNodeWithContentDescription("Volver").performClick()
    }

    @Test
    fun studentReadsProfileHistoriesAndMessages() {
        createAccount("marta@gmail.com", "Marta Profesora", "PROFESOR")
        val alumno = createAccount("luis@gmail.com", "Luis Alumno", "ALUMNO")
        seedStudentResults(alumno)
        // An 8 by 8 PNG is stored Base64-encoded in the user's photoUrl, which the profile is
        // expected to show as its picture.
        val foto = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        docRef("usuarios/$alumno").update("photoUrl", Base64.encodeToString(foto.toByteArray(), Base64.DEFAULT))
        // The message has to be sent as the teacher, so the session is switched for the call and
        // cleared again before the student signs in through the UI.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("marta@gmail.com", "secreto1")
        runBlocking { TeacherRepository().sendMessage("Examen el lunes", "Repasad los logaritmos", listOf(alumno)) }
        FirebaseAuth.getInstance().signOut()

        signInThroughUi("luis")
        waitForText("MiniGame")
        compose.onNodeWithText("Mi Perfil").performClick()
        waitForText("Luis Alumno")
        compose.onNodeWithContentDescription("Foto de perfil").assertExists()
        waitForText("Test de potencias")
        // 4 + 17 preguntas, 3 + 15 aciertos; por tema, 3/4 y 15/17
        compose.onNodeWithText("21").assertExists()
        compose.onNodeWithText("85 %").assertExists()
        compose.onNodeWithText("75 % (3/4)").performScrollTo()
        compose.onNodeWithText("88 % (15/17)").assertExists()

        // Cada historial: su detalle desde el perfil y su lista completa
        openAndBack("Test de potencias", "Detalle del test", "Potencias y Radicales")
        openAndBack("Victoria", "Detalle del Scape Room", "¡Scape Room superado!")
        openAndBack("Reto del lunes", "Detalle del reto", "Calcula el área de un círculo de radio 2")
        openFullHistories()

        // Mensajes del profesor: al marcarlo como leído desaparece y, sin más lectores, se borra
        waitForText("Luis Alumno")
        compose.onNode(hasContentDescription("Notificaciones")).performClick()
        waitForText("Examen el lunes")
        compose.onNodeWithText("Repasad los logaritmos").assertExists()
        compose.onNodeWithText("Marcar como leído").performClick()
        waitForText("No tienes mensajes nuevos de tus profesores.")
        // The store is read directly to confirm the message document is gone once its only
        // recipient has marked it read.
        assertTrue(FirebaseFirestore.getInstance().collection("messages_sent").get().result.isEmpty)
    }
}
