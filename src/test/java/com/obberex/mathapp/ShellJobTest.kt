/*
 * Drives the signed-in shell through the UI: a student account switches tabs and checks its
 * profile, then signs out, and a teacher account checks its own profile and signs out. Each role
 * is recognised by which profile heading is present and which is absent. The final back press
 * shows that sign-out left nothing behind the sign-in screen.
 */
package com.obberex.mathapp

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4: la barra inferior cambia de pantalla, el perfil es el del rol y cerrar sesión vacía la pila. */
@RunWith(RobolectricTestRunner::class)
class ShellJobTest : AppTest() {
    /**
     * Signing out must reach the sign-in title before the next sign-in starts, so the helper waits
     * for that title.
     */
    private fun logOutToSignIn() {
        compose.onNodeWithContentDescription("Cerrar sesión").performClick()
        waitForText("Iniciar Sesión")
    }

    @Test
    fun tabsSwitchScreensAndLogoutClearsTheStack() {
        createAccount("ana@gmail.com", "Ana Alumna", "ALUMNO")
        createAccount("pablo@gmail.com", "Pablo Profe", "PROFESOR")

        signInThroughUi("ana")
        waitForText("MiniGame")
        compose.onNodeWithText("MiniGame").performClick()
        waitForText("Dificultad normal")
        compose.onNodeWithText("Test").performClick()
        waitForText("Código de 6 caracteres")
        compose.onNodeWithText("Mi Perfil").performClick()
        waitForText("Estadísticas")
        compose.onNodeWithText("Gestionar problemas").assertDoesNotExist()
        logOutToSignIn()

        signInThroughUi("pablo")
        waitForText("MiniGame")
        compose.onNodeWithText("Mi Perfil").performClick()
        waitForText("Gestionar problemas")
        compose.onNodeWithText("Estadísticas").assertDoesNotExist()
        logOutToSignIn()

        // Con la pila vacía, "atrás" cierra la app en vez de volver al perfil.
        val activity = compose.activity
        // The back dispatcher is driven on the UI thread, and the test passes only if this press
        // finishes the activity.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(activity.isFinishing)
    }
}
