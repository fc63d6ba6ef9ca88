/*
 * Drives the profile settings of a signed-in account through the real UI. One test changes the
 * profile photo, password and font size and opens the about screen; the other checks that a wrong
 * current password is refused. The helpers sign in and open the profile, type into the password
 * dialog and read the font size the text was laid out with. Firestore state is checked through
 * doc, and toasts through ShadowToast.
 */
package com.obberex.mathapp

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import com.obberex.mathapp.utils.FontSizeManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J12: foto de perfil, cambio de contraseña, tamaño de letra y "acerca de". */
@RunWith(RobolectricTestRunner::class)
// Con más de 320dp de ancho, un diálogo de Compose con campo de texto no llega nunca a estar
// ocioso bajo Robolectric (robolectric/robolectric#8460): el diálogo de contraseña lo tiene.
@Config(qualifiers = "w320dp-h891dp")
class AccountSettingsJobTest : AppTest() {
    private fun openProfile(prefix: String, password: String = "secreto1") {
        signInThroughUi(prefix, password)
        // MiniGame appears only once the home screen has loaded, so the profile tab is clicked
        // after sign-in has finished.
        waitForText("MiniGame")
        compose.onNodeWithText("Mi Perfil").performClick()
    }

    private fun isShown(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun changePassword(current: String, new: String) {
        compose.onNodeWithContentDescription("Cambiar contraseña").performClick()
        waitForText("Contraseña actual")
        // Matching on the label plus a SetText action picks the editable field rather than another
        // node showing the same words.
        compose.onNode(hasText("Contraseña actual") and hasSetTextAction()).performTextInput(current)
        compose.onNode(hasText("Nueva contraseña") and hasSetTextAction()).performTextInput(new)
        compose.onNode(hasText("Repite la nueva contraseña") and hasSetTextAction()).performTextInput(new)
        compose.onNodeWithText("Cambiar").performClick()
    }

    private fun fontSizeOf(text: String): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult returns the layout the text was measured with, so this reads the
        // font size in the style actually applied after scaling.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first().layoutInput.style.fontSize.value
    }

    @Test
    fun teacherChangesPhotoPasswordFontSizeAndReadsAbout() {
        val uid = createAccount("pablo@gmail.com", "Pablo Profe", "PROFESOR")
        openProfile("pablo")
        waitForText("Pablo Profe")

        // Foto: la galería devuelve una foto con mucho detalle; se guarda en Base64 (JPEG, comprimida
        // hasta caber en el límite) en usuarios/{uid}.
        val picked = File(compose.activity.cacheDir, "foto.png").apply { writeBytes(photo()) }
        compose.onNodeWithContentDescription("Cambiar foto").performClick()
        compose.waitForIdle()
        val activity = compose.activity
        // Tapping the photo must launch a GET_CONTENT picker. The test answers that request with
        // the file's Uri, as if the user had chosen it.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        eventually { doc("usuarios/$uid").getString("photoUrl") != null }
        val bytes = Base64.decode(doc("usuarios/$uid").getString("photoUrl"), Base64.DEFAULT)
        val stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The stored string decodes to an 800×800 image, so the noisy photo was stored at its full
        // size.
        assertEquals(listOf(800, 800), listOf(stored.width, stored.height))

        // Contraseña: el diálogo se cierra al cambiarla.
        changePassword("secreto1", "nueva123")
        eventually { !isShown("Contraseña actual") }
        assertEquals("Contraseña actualizada", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithContentDescription("Acerca de la aplicación").performClick()
        waitForText("Sobre la aplicación")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitForText("Gestionar problemas")

        // Letra: se aplica al guardar y vuelve tras reiniciar la actividad.
        assertEquals(20f, fontSizeOf("Pablo Profe"), 0.01f)
        compose.onNodeWithContentDescription("Tamaño de letra").performClick()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.3f) }
        compose.onNodeWithText("Guardar").performClick()
        eventually { !isShown("Guardar") }
        assertEquals(26f, fontSizeOf("Pablo Profe"), 0.1f)
        // Resetting the in-memory scale to 1 and recreating the activity shows that the 1.3 comes
        // back from stored preferences.
        FontSizeManager.fontScale = 1f
        compose.activityRule.scenario.recreate()
        waitForText("Pablo Profe")
        eventually { FontSizeManager.fontScale > 1.2f }
        assertEquals(26f, fontSizeOf("Pablo Profe"), 0.1f)

        compose.onNodeWithContentDescription("Cerrar sesión").performClick()
        waitForText("Iniciar Sesión")
        // Signing in again with the new password shows that the change reached the account.
        openProfile("pablo", "nueva123")
        waitForText("Gestionar problemas")
    }

    @Test
    fun wrongCurrentPasswordIsRefused() {
        createAccount("ana@gmail.com", "Ana Alumna", "ALUMNO")
        openProfile("ana")
        waitForText("Estadísticas")
        changePassword("equivocada", "nueva123")
        // The refusal is given up to 15 seconds instead of the usual 5. Afterwards the dialog's
        // field must still exist, showing that the dialog stayed open.
        waitForText("La contraseña actual no es correcta.", timeoutMs = 15_000)
        compose.onNodeWithText("Contraseña actual").assertExists()
    }
}
