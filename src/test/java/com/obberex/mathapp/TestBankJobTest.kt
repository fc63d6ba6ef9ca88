/*
 * Drives the teacher's test bank through the UI: building a test from filtered problems with
 * per-problem time limits, previewing it, editing it and deleting it. A private setup creates a
 * teacher with four problems, one owned by another account and one of image type. Both tests read
 * the tests collection to check what the screens wrote, and every wait uses a 30 s limit.
 */
package com.obberex.mathapp

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6: el profesor crea, revisa, edita y borra tests desde "Crear test" de la pestaña Test. */
@RunWith(RobolectricTestRunner::class)
class TestBankJobTest : AppTest() {
    private val LONG = 30_000L
    private fun see(text: String, substring: Boolean = false) = waitForText(text, substring, LONG)
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    private fun tests() = FirebaseFirestore.getInstance().collection("tests").get().result.documents

    /** Cuenta de profesor con un problema propio de cada curso, uno ajeno y uno de imagen. */
    private fun teacherWithProblems(): String {
        val uid = createAccount("pedro@gmail.com", "Pedro Profe", "PROFESOR")
        problem("p1", uid, "Suma", "INPUT", "ESO_3", "ESO3_FRACCIONES")
        problem("p2", uid, "Raíz", "INPUT", "ESO_4", "ESO4_RADICALES")
        problem("p3", "otro", "Área", "INPUT", "ESO_3", "ESO3_AREAS_VOL")
        problem("p4", uid, "Dibujo", "IMAGE", "ESO_3", "ESO3_AREAS_VOL")
        return uid
    }

    private fun openTestBank() {
        signInThroughUi("pedro")
        see("Crear test")
        // The label is matched in the unmerged tree, where its text node is found on its own.
        compose.onNodeWithText("Crear test", useUnmergedTree = true).performClick()
    }

    /** Botón "+" de la fila [row] en el diálogo de tiempos (menos y más por fila, sin etiqueta). */
    private fun plus(row: Int) = compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[row * 2 + 1].performClick()

    @Test
    fun createsATestFromPickedProblemsWithTimeLimitsAndPreviewsIt() {
        val uid = teacherWithProblems()
        openTestBank()
        see("Mis Tests (0)")
        // The bank starts empty, so saving the new test must bring the count from 0 to 1.
        compose.onNodeWithText("Nuevo test", useUnmergedTree = true).performClick()
        field("Título del test").performTextInput("Repaso")
        field("Descripción").performTextInput("Antes del examen")
        compose.onNodeWithText("Elegir problemas").performClick()

        // Los problemas de imagen no se ofrecen.
        see("3 problemas encontrados")
        // Three of the four problems are offered: the image one is left out, while the other
        // owner's problem stays. Searching "raíz" then leaves one.
        compose.onNodeWithText("Dibujo").assertDoesNotExist()
        compose.onNode(hasText("Buscar") and hasSetTextAction()).performTextInput("raíz")
        see("1 problemas encontrados")
        compose.onNodeWithText("Raíz").performClick()
        // The search field is found by the text it now holds and then cleared, so the course
        // filter starts from the full list again.
        compose.onNode(hasText("raíz") and hasSetTextAction()).performTextReplacement("")
        compose.onNodeWithText("Curso: Todos").performClick()
        compose.onNodeWithText("3º de la ESO").performClick()
        // The third-year course keeps the two third-year problems that are not of image type, and
        // the areas topic then narrows that to one.
        see("2 problemas encontrados")
        compose.onNodeWithText("Tema: Todos").performClick()
        compose.onNodeWithText("Áreas y Volúmenes").performClick()
        see("1 problemas encontrados")
        compose.onNodeWithText("Área").performClick()
        compose.onNodeWithContentDescription("Ver seleccionados").performClick()
        see("Problemas seleccionados (2)")
        // The selected view lists only the two picked problems, so an unpicked one must be absent.
        compose.onNodeWithText("Suma").assertDoesNotExist()

        // Tiempos: Raíz sube a 30 s; Área se deja en los 20 s que muestra.
        compose.onNodeWithText("Guardar 2", useUnmergedTree = true).performClick()
        see("Configurar Tiempos")
        // Two presses take the first row from 20 s to 30 s, 5 s each, while the second row keeps
        // its 20 s.
        plus(0); plus(0)
        see("30s")
        compose.onNodeWithText("Confirmar y Guardar").performClick()
        see("Mis Tests (1)")
        see("Repaso")
        val saved = tests().single()
        assertEquals(listOf("Repaso", "Antes del examen", uid), listOf("titulo", "descripcion", "id_creador").map { saved.getString(it) })
        // Problems are stored in the order they were picked, and the times are keyed by problem id
        // as longs.
        assertEquals(listOf("p2", "p3"), saved.get("problemas"))
        assertEquals(mapOf("p2" to 30L, "p3" to 20L), saved.get("tiemposLimite"))

        // Vista previa con sus problemas.
        compose.onNodeWithContentDescription("Ver test").performClick()
        see("Detalles del Test")
        see("Enunciado de Raíz")
        see("Enunciado de Área")
        see("30 s")
        // The preview adds up the limits: 30 + 20 = 50 s.
        see("2 problemas · 50 s en total")
        // Atrás vuelve a la lista y de ella a la pestaña Test (los pasos de creación ya no están).
        compose.onNodeWithContentDescription("Volver").performClick()
        see("Mis Tests (1)")
        compose.onNodeWithContentDescription("Volver").performClick()
        see("Crear test")
        // The wait ends only once no text containing "Mis Tests" remains on screen.
        compose.waitUntil(LONG) { compose.onAllNodesWithText("Mis Tests", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun editKeepsTimeLimitsAndDeleteAsksFirst() {
        val uid = teacherWithProblems()
        // The stored test already has limits of 45 s and 15 s, which the editor must show and
        // write back unchanged.
        docRef("tests/t1").set(mapOf("id" to "t1", "titulo" to "Repaso", "descripcion" to "", "id_creador" to uid,
            "problemas" to listOf("p1", "p3"), "tiemposLimite" to mapOf("p1" to 45L, "p3" to 15L)))
        openTestBank()
        see("Mis Tests (1)")

        compose.onNodeWithText("Repaso").performClick()
        see("Editar Test")
        field("Título del test").performTextReplacement("Repaso final")
        compose.onNodeWithText("Elegir problemas").performClick()
        see("Guardar 2")
        compose.onNodeWithText("Guardar 2", useUnmergedTree = true).performClick()
        see("45s")
        see("15s")
        compose.onNodeWithText("Confirmar y Guardar").performClick()
        see("Repaso final")
        waitUntil(LONG) { doc("tests/t1").getString("titulo") == "Repaso final" }
        assertEquals(mapOf("p1" to 45L, "p3" to 15L), doc("tests/t1").get("tiemposLimite"))
        // Saving an edit updates the same document instead of adding another one.
        assertEquals(1, tests().size)

        // Borrar pide confirmación; cancelar lo deja.
        compose.onNodeWithContentDescription("Borrar").performClick()
        see("Confirmar Borrado")
        compose.onNodeWithText("Cancelar").performClick()
        compose.onNodeWithText("Repaso final").assertExists()
        compose.onNodeWithContentDescription("Borrar").performClick()
        // Once the confirmation is open, the first node whose text is exactly that word is pressed
        // to confirm.
        compose.onAllNodesWithText("Borrar").onFirst().performClick()
        see("Mis Tests (0)")
        waitUntil(LONG) { tests().isEmpty() }
    }
}
