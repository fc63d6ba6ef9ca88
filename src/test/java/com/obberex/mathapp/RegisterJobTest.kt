/*
 * Walks through the four-step registration screen: `fillFirstSteps` covers the email, name and
 * password steps, and then a test either registers as a student or picks teacher and enters an
 * invitation code. Invitations are written straight to `invitaciones` with an expiry relative to
 * the current time. Success is checked on the user document under the signed-in uid; refusals are
 * checked through the latest toast and through no user being signed in.
 */
package com.obberex.mathapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J3: registro en cuatro pasos como alumno o como profesor con un código de invitación. */
@RunWith(RobolectricTestRunner::class)
class RegisterJobTest : AppTest() {
    /**
     * Types into the editable field that has this label.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    /** Pasos 1 a 3 (correo, nombre, contraseña dos veces) hasta la elección del rol. */
    private fun fillFirstSteps(prefix: String, name: String) {
        compose.onNodeWithText("Crear cuenta").performClick()
        waitForText("Introduce tu Correo")
        // Only the prefix is typed; `registersStudent` expects the stored email to be the prefix
        // followed by "@gmail.com".
        type("Correo electrónico", prefix)
        compose.onNodeWithText("Siguiente").performClick()
        type("Nombre y apellidos", name)
        compose.onNodeWithText("Siguiente").performClick()
        type("Contraseña", "secreto1")
        type("Confirmar contraseña", "secreto1")
        compose.onNodeWithText("Siguiente").performClick()
        waitForText("Selecciona tu Rol")
    }

    private fun chooseTeacher() {
        compose.onNodeWithContentDescription("Seleccionar rol").performClick()
        compose.onNodeWithText("Profesor").performClick()
    }

    /** Invitación como la deja el flujo de invitar profesor (J11), con la caducidad dada. */
    private fun invitation(code: String, expiresInMs: Long, used: Boolean = false) =
        docRef("invitaciones/$code").set(mapOf("code" to code, "creatorId" to "admin",
            "expirationTimestamp" to System.currentTimeMillis() + expiresInMs, "isUsed" to used))

    /**
     * `!!` fails the test when no user is signed in.
     */
    private fun registeredUser() =
        doc("usuarios/${FirebaseAuth.getInstance().currentUser!!.uid}")

    @Test
    fun registersStudent() {
        fillFirstSteps("eva", "Eva Estudiante")
        compose.onNodeWithText("Registrarse").performClick()

        waitForText("MiniGame")
        assertEquals("Usuario registrado correctamente.", ShadowToast.getTextOfLatestToast())
        val user = registeredUser()
        assertEquals(listOf("Eva Estudiante", "ALUMNO", "eva@gmail.com"),
            listOf(user.getString("fullName"), user.getString("rol"), user.getString("email")))
    }

    @Test
    fun registersTeacherWithValidCodeAndMarksItUsed() {
        invitation("PROF24", 86_400_000L)
        fillFirstSteps("pablo", "Pablo Profe")
        chooseTeacher()
        // Typed in lowercase for a code stored as "PROF24", so the code is accepted regardless of
        // case.
        type("Código de profesor", "prof24")
        compose.onNodeWithText("Registrarse").performClick()

        waitForText("MiniGame")
        val user = registeredUser()
        assertEquals("PROFESOR", user.getString("rol"))
        val code = doc("invitaciones/PROF24")
        assertEquals(true, code.getBoolean("isUsed"))
        // The invitation records the new user's document id in `usedBy`.
        assertEquals(user.id, code.getString("usedBy"))
    }

    @Test
    fun usedExpiredAndUnknownCodesAreRefused() {
        invitation("USADO1", 86_400_000L, used = true)
        // Expired one second before the test runs.
        invitation("VIEJO1", -1000L)
        fillFirstSteps("pablo", "Pablo Profe")
        chooseTeacher()
        mapOf(
            "USADO1" to "Este código ya ha sido utilizado.",
            "VIEJO1" to "El código ha caducado.",
            "NOEXIS" to "Código de invitación no válido."
        ).forEach { (code, message) ->
            compose.onNode(hasText("Código de profesor") and hasSetTextAction()).performTextReplacement(code)
            compose.onNodeWithText("Registrarse").performClick()
            // Polls until the toast for this code appears, since it shows after an asynchronous
            // check.
            eventually { ShadowToast.getTextOfLatestToast() == "Error: $message" }
        }
        // After three refusals the screen is still on the role step and no account has been signed
        // in.
        waitForText("Selecciona tu Rol")
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
