/*
 * Reads the current user's "rol" field from Firestore once, when the view model is built, and
 * exposes it as a read-only StateFlow. The role stays null until the read succeeds.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UserViewModel : ViewModel() {
    private val _role = MutableStateFlow<String?>(null)
    val role: StateFlow<String?> = _role.asStateFlow()// para observar el rol
    private val db = FirebaseFirestore.getInstance()
    private val userRepository = UserRepository()

    init {
        fetchUserRole()
    }

    private fun fetchUserRole() {
        // With no user id, no read happens and role stays null.
        val uid = userRepository.getUserId() ?: return
        viewModelScope.launch {
            // get() is asynchronous, so the listener sets the role later. No failure listener
            // exists, so a failed read leaves null.
            db.collection("usuarios").document(uid).get()
                .addOnSuccessListener { document ->
                    if (document != null) {
                        // getString gives null when the field is missing.
                        _role.value = document.getString("rol")
                    }
                }
        }
    }
}
