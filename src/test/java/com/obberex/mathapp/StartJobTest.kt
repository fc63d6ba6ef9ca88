/*
 * Checks the first screen before any sign-in, then that a student sees the game and test tabs and
 * a profile with statistics but no problem management.
 */
package com.obberex.mathapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: la app abre en el inicio de sesión y, tras entrar, la barra inferior muestra las pestañas del rol. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest : AppTest() {
    @Test
    fun opensOnSignInThenShowsTabsOfTheRole() {
        createAccount("ana@gmail.com", "Ana Alumna", "ALUMNO")
        // Both texts must be on screen before any sign-in, which proves the app opens on the
        // sign-in form.
        compose.onNodeWithText("Iniciar Sesión").assertIsDisplayed()
        compose.onNodeWithText("Crear cuenta").assertIsDisplayed()

        signInThroughUi("ana")
        waitForText("MiniGame")
        compose.onNodeWithText("Test").assertIsDisplayed()
        compose.onNodeWithText("Mi Perfil").performClick()
        waitForText("Estadísticas")
        compose.onNodeWithText("Gestionar problemas").assertDoesNotExist()
    }
}
