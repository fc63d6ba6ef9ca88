/*
 * Shows one challenge submission by chaining three Firestore reads: the submission, then the daily
 * challenge it names, then the problem that challenge references. Each read waits for the one
 * before it, because the next document ID comes from the previous result. All results reach the
 * screen as one ChallengeDetailUiState through a StateFlow. On success the whole state is
 * replaced, and on any exception an error message is copied onto it.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChallengeDetailViewModel : ViewModel() {

    private val db = FirebaseFirestore.getInstance()

    private val _uiState = MutableStateFlow(ChallengeDetailUiState())
    /**
     * Observers get this read-only view, and only this class writes to the mutable flow.
     */
    val uiState = _uiState.asStateFlow()

    fun loadChallengeDetails(submissionId: String) {
        viewModelScope.launch {
            try {
                // Copying keeps the previously shown fields visible while the new load runs.
                _uiState.value = _uiState.value.copy(isLoading = true)

                // 1. Obtener la entrega del usuario
                val submissionDoc = db.collection("daily_challenge_submissions").document(submissionId).get().await()

                // A missing piece ends the load with an error instead of leaving it loading.
                val challengeId = submissionDoc.getString("challengeId") ?: throw Exception("Entrega no encontrada")
                val solutionImage = submissionDoc.getString("solutionImage")
                val status = submissionDoc.getString("status") ?: "PENDING"
                // A missing timestamp falls back to 0L, which formats as the epoch start,
                // 01/01/1970 in UTC.
                val timestamp = submissionDoc.getLong("timestamp") ?: 0L

                val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "ES"))
                // Date reads the value as milliseconds, and the result is formatted in the
                // device's default time zone.
                val dateString = sdf.format(Date(timestamp))

                // 2. Obtener el reto original
                val challengeDoc = db.collection("daily_challenges").document(challengeId).get().await()
                val problemId = challengeDoc.getString("problemId") ?: throw Exception("El reto ya no existe")

                // 3. Obtener el problema
                val problemDoc = db.collection("problemas").document(problemId).get().await()

                // A fresh state clears any earlier error, and missing problem fields fall back to
                // a default title, an empty statement and a null image.
                _uiState.value = ChallengeDetailUiState(
                    isLoading = false,
                    title = problemDoc.getString("titulo") ?: "Reto Diario",
                    statement = problemDoc.getString("enunciado") ?: "",
                    problemImageBase64 = problemDoc.getString("imagenDescriptiva"),
                    mySolutionBase64 = solutionImage,
                    status = status,
                    date = dateString
                )

            } catch (e: Exception) {
                // If the exception has no message, this produces "Error: null".
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Error: ${e.message}")
            }
        }
    }
}
