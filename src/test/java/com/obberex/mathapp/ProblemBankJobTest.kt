/*
 * Tests the teacher's problem bank screens: creating test, written-answer and image problems,
 * cloning another teacher's problem, and searching, filtering, viewing, editing and deleting,
 * including a delete that fails. The top-level `problem` writes problem documents directly, and
 * `png` produces image bytes for seeded images. Each test creates the "pedro" teacher account,
 * seeds documents, then opens the bank through `openProblemBank`. Results are checked both in the
 * "Mis Problemas (n)" and "Otros Problemas (n)" counters and in the stored `problemas` documents.
 * Every wait uses the longer `LONG` timeout.
 */
package com.obberex.mathapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/** Un problema guardado por otro dispositivo (o a medias), con enunciado "Enunciado de [title]". */
fun problem(id: String, creator: String, title: String, tipo: String, curso: String, tema: String, extra: Map<String, Any> = emptyMap()) =
    docRef("problemas/$id").set(mapOf("id" to id, "idCreador" to creator, "titulo" to title, "enunciado" to "Enunciado de $title",
        "tipo" to tipo, "curso" to curso, "tema" to tema, "solucionRespuesta" to "1") + extra)

/**
 * Compresses a 40×30 ARGB bitmap to PNG at quality 100; the bytes are Base64-encoded into a seeded
 * problem's `imagenDescriptiva`.
 */
private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

/** J5: el profesor gestiona su banco de problemas desde "Gestionar problemas" de su perfil. */
@RunWith(RobolectricTestRunner::class)
class ProblemBankJobTest : AppTest() {
    private val LONG = 30_000L // máquinas cargadas: cada espera acaba en cuanto se cumple
    // Same as `waitForText`, but with the `LONG` timeout.
    private fun see(text: String, substring: Boolean = false) = waitForText(text, substring, LONG)
    // Matches an editable field by its label text.
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    // Takes the first match and scrolls it into view, so buttons far down a long form can still be
    // clicked.
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    // Reads every problem and returns the first one with that exact title, or null; `result` is
    // read directly, so it is meant to be polled inside `waitUntil`.
    private fun stored(title: String) =
        FirebaseFirestore.getInstance().collection("problemas").get().result.documents.firstOrNull { it.getString("titulo") == title }

    private fun openProblemBank() {
        signInThroughUi("pedro")
        see("Mi Perfil")
        compose.onNodeWithText("Mi Perfil").performClick()
        see("Gestionar problemas")
        click("Gestionar problemas")
    }

    private fun newProblem(title: String, statement: String, type: String) {
        // Searched in the unmerged tree, so the text is found even inside a merged button.
        compose.onNodeWithText("Nuevo problema", useUnmergedTree = true).performClick()
        see("Registrar Nuevo Problema")
        field("Título del Problema").performTextInput(title)
        field("Breve Descripción (Contexto)").performTextInput(statement)
        // The type is chosen by clicking its label, for example "Test" or "Respuesta Simple".
        click(type)
    }

    /** Guarda y espera a que el problema quede con su id y la lista vuelva con él. */
    private fun save(title: String, mine: Int) {
        click("Guardar Problema")
        // A missing document gives null, and `== true` turns that into false, so polling continues
        // until the document exists and its `id` field equals the document id.
        waitUntil(LONG) { stored(title)?.let { it.getString("id") == it.id } == true }
        see("Mis Problemas ($mine)")
    }

    /** Responde al selector de imágenes con una foto escrita en la caché. */
    private fun answerImagePicker() {
        // The picked image comes from bytes written to a cache file by `photo()`.
        val file = File(compose.activity.cacheDir, "figura.png").apply { writeBytes(photo()) }
        val shadow = shadowOf(compose.activity)
        // The intent the app started for a result is read back from the shadow activity and
        // answered with `RESULT_OK` and the file's Uri.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun createsTestInputAndImageProblems() {
        val uid = createAccount("pedro@gmail.com", "Pedro Profe", "PROFESOR")
        // Owned by "otro", so it is counted under "Otros Problemas (1)".
        problem("ajeno", "otro", "Área del círculo", "INPUT", "ESO_3", "ESO3_AREAS_VOL")
        openProblemBank()
        see("Otros Problemas (1)")

        // TEST: cuatro opciones (dos añadidas), la tercera correcta, en 4º / Inecuaciones.
        newProblem("Suma", "2+2", "Test")
        // Saving stays disabled until the options are filled in.
        compose.onNodeWithText("Guardar Problema").performScrollTo().assertIsNotEnabled()
        // Two clicks take the form from two options to four; the label shows the current count out
        // of 5.
        click("Añadir Opción (2/5)")
        click("Añadir Opción (3/5)")
        listOf("3", "5", "4", "6").forEachIndexed { i, o -> field("Opción ${i + 1}").performScrollTo().performTextInput(o) }
        // Los tres primeros botones de radio son los tipos; luego vienen las opciones.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[5].performScrollTo().performClick()
        // The dropdowns start on "3º de la ESO" and "Logaritmos"; the chosen values are stored as
        // `ESO_4` and `ESO4_INECUACIONES`.
        click("3º de la ESO")
        compose.onNodeWithText("4º de la ESO").performClick()
        click("Logaritmos")
        compose.onNodeWithText("Inecuaciones").performClick()
        save("Suma", 1)
        stored("Suma")!!.let {
            assertEquals(listOf("TEST", "ESO_4", "ESO4_INECUACIONES"), listOf(it.getString("tipo"), it.getString("curso"), it.getString("tema")))
            assertEquals(listOf("3", "5", "4", "6"), it.get("opciones"))
            assertEquals(2L, it.getLong("solucionTest"))
        }

        // INPUT: sin respuesta el formulario no deja guardar.
        newProblem("Raíz", "√16", "Respuesta Simple")
        compose.onNodeWithText("Guardar Problema").performScrollTo().assertIsNotEnabled()
        // The label is matched exactly as it appears, including its leading space.
        field(" Solucion").performScrollTo().performTextInput("4")
        save("Raíz", 2)
        assertEquals("4", stored("Raíz")!!.getString("solucionRespuesta"))

        // IMAGE: la foto elegida se guarda en Base64, comprimida hasta caber en el límite.
        newProblem("Triángulo", "Dibuja la altura", "Respuesta con Imagen")
        click("Seleccionar Imagen (Opcional)")
        answerImagePicker()
        // The preview label appears only once the picker result has been accepted.
        see("Nueva imagen:", substring = true)
        save("Triángulo", 3)
        assertEquals("IMAGE", stored("Triángulo")!!.getString("tipo"))
        // The stored image must decode from Base64 to non-empty bytes.
        assertTrue(Base64.decode(stored("Triángulo")!!.getString("imagenDescriptiva"), Base64.DEFAULT).isNotEmpty())

        // Clonar uno ajeno: el formulario llega relleno y se guarda como problema propio nuevo.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Área del círculo"))
        // Chooses the menu button inside that problem's row.
        compose.onNode(hasContentDescription("Más Opciones") and hasAnyAncestor(hasText("Área del círculo"))).performClick()
        compose.onNodeWithText("Clonar").performClick()
        see("Registrar Nuevo Problema")
        field("Título del Problema").assertTextContains("Área del círculo")
        click("Guardar Problema")
        // The copy has the same title but a different document id; `singleOrNull` gives null if
        // there is none, or more than one.
        fun copy() = FirebaseFirestore.getInstance().collection("problemas").get().result.documents.singleOrNull { it.getString("titulo") == "Área del círculo" && it.id != "ajeno" }
        waitUntil(LONG) { copy()?.let { it.getString("id") == it.id } == true }
        // The clone belongs to Pedro and keeps the topic and the "1" answer that `problem` seeded.
        assertEquals(listOf(uid, "ESO3_AREAS_VOL", "1"), copy()!!.let { listOf(it.getString("idCreador"), it.getString("tema"), it.getString("solucionRespuesta")) })
        // The original document is unchanged.
        assertEquals(listOf("otro", "Área del círculo"), listOf(doc("problemas/ajeno").getString("idCreador"), doc("problemas/ajeno").getString("titulo")))
    }

    @Test
    fun searchesFiltersEditsViewsAndDeletes() {
        val uid = createAccount("pedro@gmail.com", "Pedro Profe", "PROFESOR")
        // Two problems of Pedro's and one of "otro" with an image, matching the counters checked
        // below.
        problem("a1", uid, "Suma", "TEST", "ESO_4", "ESO4_INECUACIONES", mapOf("opciones" to listOf("3", "4"), "solucionTest" to 1))
        problem("a2", uid, "Raíz", "INPUT", "ESO_3", "ESO3_POTENCIAS")
        problem("a3", "otro", "Triángulo", "IMAGE", "ESO_3", "ESO3_AREAS_VOL", mapOf("imagenDescriptiva" to Base64.encodeToString(png(), Base64.DEFAULT)))
        openProblemBank()
        see("Mis Problemas (2)")
        see("Otros Problemas (1)")

        // Búsqueda por texto, y filtros por curso y por tema.
        compose.onNode(hasText("Buscar por título...") and hasSetTextAction()).performTextInput("raíz")
        see("Mis Problemas (1)")
        compose.onNodeWithText("Suma").assertDoesNotExist()
        // Replaces the query with an empty string to clear the search.
        compose.onNode(hasSetTextAction() and hasText("raíz")).performTextReplacement("")
        compose.onNodeWithText("Curso: Todos").performClick()
        compose.onNodeWithText("4º de la ESO").performClick()
        see("Mis Problemas (1)")
        // The "Otros Problemas" section disappears entirely when no other teacher's problem passes
        // the filter.
        compose.onNodeWithText("Otros Problemas", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Curso: 4º de la ESO").performClick()
        compose.onNodeWithText("3º de la ESO").performClick()
        compose.onNodeWithText("Tema: Todos").performClick()
        compose.onNodeWithText("Áreas y Volúmenes").performClick()
        see("Otros Problemas (1)")
        // With 3º and "Áreas y Volúmenes" selected, only the other teacher's triangle is left, so
        // Pedro's section disappears.
        compose.onNodeWithText("Mis Problemas", substring = true).assertDoesNotExist()

        // Detalles: imagen a pantalla completa, enunciado, curso, tema, tipo y solución.
        click("Triángulo")
        see("Enunciado de Triángulo")
        listOf("3º de la ESO", "Áreas y Volúmenes", "Respuesta con Imagen", "La respuesta a este problema es una imagen.")
            .forEach { compose.onNodeWithText(it).performScrollTo() }
        compose.onNodeWithContentDescription("Imagen Descriptiva").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Imagen a pantalla completa").assertExists()
        compose.onNodeWithContentDescription("Cerrar").performClick()
        compose.onNodeWithContentDescription("Atrás").performClick()
        compose.onNodeWithText("Curso: 3º de la ESO").performClick()
        compose.onNodeWithText("Todos").performClick()
        see("Mis Problemas (2)")

        // Editar uno propio: al volver, la lista ya muestra el cambio.
        compose.onAllNodesWithContentDescription("Más Opciones")[1].performClick()
        compose.onNodeWithText("Editar").performClick()
        see("Editar Problema")
        see("Raíz")
        field("Título del Problema").performTextReplacement("Raíz cuadrada")
        click("Actualizar Problema")
        // Waits until the edit screen has closed before looking for the new title in the list.
        compose.waitUntil(LONG) { compose.onAllNodesWithText("Editar Problema").fetchSemanticsNodes().isEmpty() }
        see("Raíz cuadrada")
        assertEquals("Raíz cuadrada", doc("problemas/a2").getString("titulo"))

        // Borrar pide confirmación y quita el documento.
        compose.onAllNodesWithContentDescription("Más Opciones")[0].performClick()
        compose.onNodeWithText("Borrar").performClick()
        see("Confirmar Borrado")
        // The confirmation button is taken as the first node with that text.
        compose.onAllNodesWithText("Borrar").onFirst().performClick()
        see("Mis Problemas (1)")
        waitUntil(LONG) { !doc("problemas/a1").exists() }
    }

    @Test
    fun failedDeleteBringsTheProblemBack() {
        val uid = createAccount("pedro@gmail.com", "Pedro Profe", "PROFESOR")
        // Un registro a medias se quedó sin su id: borrarlo falla en el repositorio.
        problem("b1", uid, "Sin id", "INPUT", "ESO_3", "ESO3_POTENCIAS", mapOf("id" to ""))
        openProblemBank()
        see("Mis Problemas (1)")
        compose.onNodeWithContentDescription("Más Opciones").performClick()
        compose.onNodeWithText("Borrar").performClick()
        compose.onAllNodesWithText("Borrar").onFirst().performClick()
        see("Error: No se pudo borrar el problema")
        // After the error, the problem is still both in the list and in Firestore.
        compose.onNodeWithText("Sin id").assertExists()
        assertTrue(doc("problemas/b1").exists())
    }
}
