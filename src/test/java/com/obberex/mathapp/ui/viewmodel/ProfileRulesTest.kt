/*
 * Covers teacher messages, password strength and invitation codes through the profile and register
 * view models. Each view model is built after the intended account signs in, and results are
 * awaited with waitUntil because the state flows update asynchronously. Message tests send through
 * TeacherRepository and inspect messages_sent directly. The invitation test overwrites the stored
 * expiry to reach the expired case and then restores it.
 */
package com.obberex.mathapp.ui.viewmodel

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.firebase.auth.FirebaseAuth
import com.obberex.mathapp.data.repository.TeacherRepository
import com.obberex.mathapp.doc
import com.obberex.mathapp.docRef
import com.obberex.mathapp.resetFirebase
import com.obberex.mathapp.signUp
import com.obberex.mathapp.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reglas de los perfiles: avisos del profesor, contraseña nueva débil y validez del código de invitación. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {

    @Before
    fun setUp() = resetFirebase()

    private fun signIn(email: String) = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secreto1")

    /** El alumno lo marca como leído: deja de verlo y, si era el último destinatario, se borra. */
    private fun readAs(email: String, messageId: String) {
        signIn(email)
        val vm = ProfileViewModel()
        // Waits for exactly this one message plus the flag, so the read is only marked after the
        // listener has delivered it.
        waitUntil { vm.notifications.value.map { it.messageId } == listOf(messageId) && vm.hasNotifications.value }
        vm.markNotificationAsRead(messageId)
        waitUntil { vm.notifications.value.isEmpty() && !vm.hasNotifications.value }
    }

    @Test
    fun aReadMessageIsDeletedOnlyWhenNoRecipientIsLeft() {
        val luis = signUp("luis@gmail.com")
        val ana = signUp("ana@gmail.com")
        signUp("marta@gmail.com")
        runBlocking { TeacherRepository().sendMessage("Tutoría", "Mañana a las 10", listOf(luis, ana)) }
        // single() also asserts that sending to two recipients produced exactly one document.
        val id = com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("messages_sent").get().result.documents.single().id

        readAs("luis@gmail.com", id)
        // After the first reader, only the other recipient remains and the document survives.
        assertEquals(listOf(ana), doc("messages_sent/$id").get("recipientIds"))
        readAs("ana@gmail.com", id)
        assertFalse(doc("messages_sent/$id").exists())
    }

    @Test
    fun aClearedProfileStopsListeningForMessages() {
        val luis = signUp("luis@gmail.com")
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, viewModelFactory { initializer { ProfileViewModel() } })[ProfileViewModel::class.java]
        // Waiting for the first load to finish before clearing means that the empty list later
        // cannot just be an unfinished load.
        waitUntil { !vm.isLoadingNotifications.value }
        store.clear()
        runBlocking { TeacherRepository().sendMessage("Tutoría", "Mañana a las 10", listOf(luis)) }
        shadowOf(Looper.getMainLooper()).idle() // entrega los avisos pendientes
        // The message sent after clearing never reaches the cleared view model.
        assertEquals(listOf(emptyList<Any>(), false), listOf(vm.notifications.value, vm.hasNotifications.value))
    }

    @Test
    fun aTooShortNewPasswordIsReportedAsWeak() {
        signUp("marta@gmail.com")
        // run calls changePassword and returns the status flow, so both view models are checked
        // with the same short password.
        for (status in listOf(ProfileViewModel().run { changePassword("secreto1", "abc"); passwordChangeStatus },
            TeacherProfileViewModel().run { changePassword("secreto1", "abc"); passwordChangeStatus })) {
            waitUntil { status.value != null }
            assertEquals("ERROR: La nueva contraseña es demasiado débil.", status.value)
        }
    }

    private fun register(email: String, code: String): RegisterState {
        // Signing out first makes each registration start without a current user.
        FirebaseAuth.getInstance().signOut()
        val vm = RegisterViewModel()
        vm.registerUser(email, "secreto1", "Nuevo Profesor", "Profesor", code)
        waitUntil { vm.registerState.value !is RegisterState.Loading }
        return vm.registerState.value
    }

    @Test
    fun invitationCodeIsValidForOneRegistrationWithinItsDay() {
        signUp("marta@gmail.com")
        val teacher = TeacherProfileViewModel()
        teacher.generateAndSaveCode()
        waitUntil { teacher.invitationState.value is InvitationState.Success }
        val code = (teacher.invitationState.value as InvitationState.Success).code
        assertTrue(code.matches(Regex("[A-Z2-9]{6}")))

        // Caducado pasadas 24 h
        val expira = doc("invitaciones/$code").getLong("expirationTimestamp")!!
        // An expiry one millisecond in the past makes the code expired; the original value is kept
        // so it can be restored.
        docRef("invitaciones/$code").update("expirationTimestamp", System.currentTimeMillis() - 1)
        assertEquals(RegisterState.Error("El código ha caducado."), register("tarde@gmail.com", code))
        docRef("invitaciones/$code").update("expirationTimestamp", expira)

        // Dentro de su día vale para un único registro
        assertEquals(RegisterState.Success, register("nuevo@gmail.com", code))
        assertEquals(RegisterState.Error("Este código ya ha sido utilizado."), register("otro@gmail.com", code))
    }
}
