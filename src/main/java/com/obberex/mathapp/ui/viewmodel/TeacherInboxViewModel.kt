/*
 * Loads the pending daily-challenge submissions whose challenge was created by the signed-in user
 * and publishes them through a state flow. It fetches every PENDING submission, then reads each
 * one's challenge to check the creator and, on a match, reads the student profile for name and
 * photo. The list is sorted by timestamp and set in one state update, and any exception replaces
 * the state with an error message.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.InboxSubmission

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class TeacherInboxViewModel : ViewModel() {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    private val _uiState = MutableStateFlow(InboxUiState())
    val uiState: StateFlow<InboxUiState> = _uiState.asStateFlow()

    init {
        loadPendingSubmissions()
    }

    // Carga las entregas pendientes de los retos creados por el profesor actual
    fun loadPendingSubmissions() {
        // With no signed-in user it returns before touching state, so the previous state stays as
        // it was.
        val currentUserId = auth.currentUser?.uid ?: return
        // A fresh state object drops earlier submissions and any error while loading.
        _uiState.value = InboxUiState(isLoading = true)

        viewModelScope.launch {
            try {
                // Filters only by status; whether the challenge belongs to this user is checked
                // per document below.
                val snap = db.collection("daily_challenge_submissions")
                    .whereEqualTo("status", "PENDING")
                    .get()
                    .await()

                val pendingList = mutableListOf<InboxSubmission>()

                for (doc in snap.documents) {
                    // Submissions missing either id are skipped.
                    val challengeId = doc.getString("challengeId") ?: continue
                    val studentId = doc.getString("studentId") ?: continue
                    // A missing timestamp becomes 0, so that entry sorts first.
                    val date = doc.getLong("timestamp") ?: 0L

                    // One awaited read per pending submission, done one after another.
                    val challengeDoc = db.collection("daily_challenges").document(challengeId).get().await()
                    if (challengeDoc.getString("createdBy") == currentUserId) {
                        val challengeTitle = challengeDoc.getString("title") ?: "Reto sin título"

                        val studentDoc = db.collection("usuarios").document(studentId).get().await()
                        val studentName = studentDoc.getString("fullName") ?: "Alumno Desconocido"
                        // Extraemos la URL de la foto del alumno
                        val studentPhotoUrl = studentDoc.getString("photoUrl")

                        pendingList.add(
                            InboxSubmission(
                                submissionId = doc.id,
                                challengeTitle = challengeTitle,
                                studentName = studentName,
                                date = date,
                                studentPhotoUrl = studentPhotoUrl
                            )
                        )
                    }
                }

                pendingList.sortBy { it.date }
                _uiState.value = InboxUiState(isLoading = false, submissions = pendingList)

            } catch (e: Exception) {
                // A failure in any read discards the entries already collected.
                _uiState.value = InboxUiState(isLoading = false, error = e.message)
            }
        }
    }
}
