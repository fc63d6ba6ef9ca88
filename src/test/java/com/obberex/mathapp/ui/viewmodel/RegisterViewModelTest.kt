/*
 * Checks RegisterViewModel's teacher-code handling: a missing, unknown or expired code is refused
 * without creating an account, and a valid invitation registers a teacher only once. The helper
 * registers with the Profesor role and waits until the state leaves Loading. The test then
 * inspects FirebaseAuth and the usuarios and invitaciones documents.
 */
package com.obberex.mathapp.ui.viewmodel

import com.google.firebase.auth.FirebaseAuth
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.TeacherRepository
import com.obberex.mathapp.doc
import com.obberex.mathapp.docRef
import com.obberex.mathapp.resetFirebase
import com.obberex.mathapp.signUp
import com.obberex.mathapp.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterViewModelTest {

    @Before
    fun setUp() = resetFirebase()

    private fun register(email: String, code: String): RegisterState {
        val vm = RegisterViewModel()
        vm.registerUser(email, "secreto1", "Profe", "Profesor", code)
        waitUntil { vm.registerState.value !is RegisterState.Loading }
        return vm.registerState.value
    }

    @Test
    fun teacherCodeMustExistAndNotBeExpired() {
        // An invitation whose expiry has already passed, used to reach the expired branch.
        docRef("invitaciones/VIEJO1").set(mapOf("expirationTimestamp" to System.currentTimeMillis() - 1000))
        assertEquals(RegisterState.Error("El código de profesor es obligatorio"), register("a@colegio.es", ""))
        assertEquals(RegisterState.Error("Código de invitación no válido."), register("a@colegio.es", "NOEXIS"))
        assertEquals(RegisterState.Error("El código ha caducado."), register("a@colegio.es", "VIEJO1"))
        // None of the refused attempts left a signed-in account.
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun invitationCodeRegistersATeacherOnce() {
        signUp("profe@colegio.es")
        val code = (runBlocking { TeacherRepository().createTeacherInvitation() } as Result.Success).data
        // Signs out the creator so that the registration runs with no current user.
        FirebaseAuth.getInstance().signOut()

        assertEquals(RegisterState.Success, register("nuevo@colegio.es", code))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The role is stored as PROFESOR even though the form passed Profesor.
        assertEquals("PROFESOR", doc("usuarios/$uid").getString("rol"))
        // usedBy holds the new account's uid, and the next attempt with the same code is refused.
        assertEquals(uid, doc("invitaciones/$code").getString("usedBy"))
        assertEquals(RegisterState.Error("Este código ya ha sido utilizado."), register("otro@colegio.es", code))
    }
}
