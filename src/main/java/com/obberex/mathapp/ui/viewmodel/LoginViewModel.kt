/*
 * Drives the email-and-password sign-in screen through one StateFlow of LoginState. login moves
 * the state to Loading and signs in with Firebase Authentication. On success, fetchUserData reads
 * the user's document from the Firestore collection "usuarios" and ends in Success with the stored
 * name, or in Error. resetState puts the flow back to Idle.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LoginViewModel : ViewModel() {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()


    fun login(email: String, pass: String) {
        // Loading is set before validation, so blank input passes briefly through Loading and then
        // ends in Error without any network call.
        _loginState.value = LoginState.Loading

        if (email.isBlank() || pass.isBlank()) {
            _loginState.value = LoginState.Error("Por favor completa los campos")
            return
        }

        auth.signInWithEmailAndPassword(email, pass)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Éxito: Vamos a buscar el nombre del usuario a Firestore
                    val uid = auth.currentUser?.uid
                    // The id is read from auth.currentUser after the task succeeds. The flow
                    // continues to Firestore only when that id exists, and only fetchUserData ever
                    // sets Success.
                    if (uid != null) {
                        fetchUserData(uid)
                    } else {
                        _loginState.value = LoginState.Error("Error al obtener ID de usuario")
                    }
                } else {
                    // Fallo: Mandamos el mensaje de error
                    _loginState.value = LoginState.Error("Correo o contraseña incorrectos")
                }
            }
            .addOnFailureListener { e ->
                _loginState.value = LoginState.Error(e.message ?: "Error desconocido")
            }
    }

    private fun fetchUserData(userId: String) {
        db.collection("usuarios").document(userId)
            .get()
            .addOnSuccessListener { document ->
                if (document.exists()) {
                    // A profile document that lacks a fullName string still counts as success and
                    // shows the default name Usuario.
                    val name = document.getString("fullName") ?: "Usuario"
                    _loginState.value = LoginState.Success(name)
                } else {
                    _loginState.value = LoginState.Error("No se encontró el perfil del usuario")
                }
            }
            .addOnFailureListener { e ->
                _loginState.value = LoginState.Error("Error al descargar datos: ${e.message}")
            }
    }

    /**
     * This lets a consumer clear the last Success or Error once it has handled it.
     */
    fun resetState() {
        _loginState.value = LoginState.Idle
    }
}
