/*
 * Registers a new account in Firebase Authentication, stores its profile in Firestore, and
 * publishes progress as a RegisterState flow that the UI observes. registerUser first sets
 * Loading. For the "Profesor" role it then reads an invitation document and checks that the code
 * is unused and not expired before creating the account. Other roles go straight to account
 * creation. After sign-up, one batch writes the profile and, when a code was given, marks that
 * code as used. Success or Error is set from the Firebase callbacks, and resetState returns the
 * flow to Idle.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RegisterViewModel : ViewModel() {

    /**
     * Both use the default Firebase instances, which are shared across the app.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Only this class writes the mutable backing flow; observers get the read-only view below.
     */
    private val _registerState = MutableStateFlow<RegisterState>(RegisterState.Idle)
    val registerState: StateFlow<RegisterState> = _registerState.asStateFlow()

    fun registerUser(
        email: String,
        pass: String,
        fullName: String,
        role: String,
        invitationCode: String = ""
    ) {
        // Loading is published before branching, and the asynchronous callbacks later replace it.
        _registerState.value = RegisterState.Loading

        // The role must match "Profesor" exactly; any other value takes the path that needs no
        // code.
        if (role == "Profesor") {
            validateCodeAndRegister(email, pass, fullName, role, invitationCode)
        } else {
            performAuthRegistration(email, pass, fullName, role, null)
        }
    }

    private fun validateCodeAndRegister(email: String, pass: String, name: String, role: String, code: String) {
        // A whitespace-only code such as "  " also counts as blank, so no Firestore read is made.
        if (code.isBlank()) {
            _registerState.value = RegisterState.Error("El código de profesor es obligatorio")
            return
        }

        // The invitation code itself is the document id in "invitaciones".
        val docRef = db.collection("invitaciones").document(code)

        docRef.get()
            .addOnSuccessListener { document ->
                if (document.exists()) {
                    // A missing isUsed counts as unused. A missing expirationTimestamp becomes 0,
                    // so the code reads as expired.
                    val isUsed = document.getBoolean("isUsed") ?: false
                    val expirationMillis = document.getLong("expirationTimestamp") ?: 0L
                    val currentMillis = System.currentTimeMillis()

                    if (isUsed) {
                        _registerState.value = RegisterState.Error("Este código ya ha sido utilizado.")
                    } else if (currentMillis > expirationMillis) {
                        _registerState.value = RegisterState.Error("El código ha caducado.")
                    } else {
                        // Código válido, procedemos a registrar y quemar el código
                        performAuthRegistration(email, pass, name, role, code)
                    }
                } else {
                    _registerState.value = RegisterState.Error("Código de invitación no válido.")
                }
            }
            .addOnFailureListener { e ->
                _registerState.value = RegisterState.Error("Error al verificar código: ${e.message}")
            }
    }

    private fun performAuthRegistration(
        email: String,
        pass: String,
        fullName: String,
        role: String,
        codeUsed: String?
    ) {
        auth.createUserWithEmailAndPassword(email, pass)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val uid = auth.currentUser?.uid
                    if (uid != null) {
                        // This maps the UI role label to the stored value, giving "PROFESOR" or
                        // "ALUMNO".
                        val firestoreRole = if (role == "Profesor") "PROFESOR" else "ALUMNO"
                        val newUser = User(uid, fullName, firestoreRole, email)

                        // El usuario y el código usado se escriben juntos en un batch
                        val batch = db.batch()
                        val userRef = db.collection("usuarios").document(uid)
                        batch.set(userRef, newUser)
                        if (codeUsed != null) {
                            // Marcar como usado
                            val codeRef = db.collection("invitaciones").document(codeUsed)
                            // A batch update fails if the document does not exist, and then no
                            // write in the batch is applied.
                            batch.update(codeRef, "isUsed", true)
                            batch.update(codeRef, "usedBy", uid)
                            // Epoch milliseconds from the device clock, the same unit as
                            // expirationTimestamp.
                            batch.update(codeRef, "usedAt", System.currentTimeMillis())
                        }
                        batch.commit()
                            .addOnSuccessListener {
                                _registerState.value = RegisterState.Success
                            }
                            .addOnFailureListener { e ->
                                _registerState.value = RegisterState.Error("Error al guardar datos: ${e.message}")
                            }
                    }
                } else {
                    // Falls back to a generic message when the exception carries none.
                    _registerState.value = RegisterState.Error(task.exception?.message ?: "Error en registro")
                }
            }
    }

    /**
     * Lets the UI clear a finished Success or Error so the next attempt starts from Idle.
     */
    fun resetState() {
        _registerState.value = RegisterState.Idle
    }
}
