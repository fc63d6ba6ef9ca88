/*
 * Covers sign-in from the form: a prefix plus a domain picked from the chooser, a blank submit and
 * a wrong password. Results are read from the latest toast and from which screen texts are present
 * once Compose settles.
 */
package com.obberex.mathapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J2: inicio de sesión con prefijo y dominio elegido; contraseña errónea y campos vacíos. */
@RunWith(RobolectricTestRunner::class)
class SignInJobTest : AppTest() {
    @Test
    fun signsInWithPrefixAndChosenDomain() {
        createAccount("luis@hotmail.com", "Luis Lara", "ALUMNO")
        // Tapping the shown domain opens the choices. The account was created under the second
        // domain, so sign-in only succeeds if the switch took effect.
        compose.onNodeWithText("@gmail.com").performClick()
        compose.onNodeWithText("@hotmail.com").performClick()
        signInThroughUi("luis")

        waitForText("MiniGame")
        assertEquals("Bienvenido de nuevo Luis Lara", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordAndEmptyFieldsStayOnSignIn() {
        createAccount("ana@gmail.com", "Ana Alumna", "ALUMNO")
        // Submitting before any field is filled raises the fill-in toast straight away, so it is
        // asserted without a wait.
        compose.onNodeWithText("Iniciar sesión").performClick()
        assertEquals("Debes rellenar todos los campos", ShadowToast.getTextOfLatestToast())

        signInThroughUi("ana", password = "incorrecta")
        // The wrong-password reply arrives later, so the test waits until the latest toast is no
        // longer the blank-fields one before judging it.
        eventually { ShadowToast.getTextOfLatestToast() != "Debes rellenar todos los campos" }
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Bienvenido"))
        compose.waitForIdle()
        compose.onNodeWithText("Iniciar Sesión").assertIsDisplayed()
        compose.onNodeWithText("MiniGame").assertDoesNotExist()
    }
}

/** Espera a que se cumpla [condition], dejando a Compose y al looper principal quedarse ociosos entre comprobaciones. */
fun AppTest.eventually(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    compose.waitUntil(timeoutMs) { compose.waitForIdle(); condition() }
