/*
 * Loads one daily challenge submission and grades it, with Firestore as the only data source.
 * Loading reads four documents in turn: the submission, then the student user, the daily challenge
 * and the problem, each looked up by an id taken from the previous read. The result is merged into
 * one CorrectionUiState that the UI observes through uiState. Grading writes the verdict and the
 * student's statistics in one batch. Both operations set isLoading first, and on any exception
 * they keep the current state and add an error message.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class CorrectChallengeViewModel : ViewModel() {
    private val db = FirebaseFirestore.getInstance()

    /**
     * The default state has isLoading set to true, so the screen shows loading until a load
     * finishes or fails.
     */
    private val _uiState = MutableStateFlow(CorrectionUiState())
    val uiState = _uiState.asStateFlow()

    fun loadSubmissionData(submissionId: String) {
        viewModelScope.launch {
            try {
                // copy keeps every other field, including any earlier error, while the reads run.
                _uiState.value = _uiState.value.copy(isLoading = true)
                
                val subDoc = db.collection("daily_challenge_submissions").document(submissionId).get().await()
                // A missing piece ends the load with an error instead of leaving it loading.
                val studentId = subDoc.getString("studentId") ?: throw Exception("Entrega no encontrada")
                val challengeId = subDoc.getString("challengeId") ?: throw Exception("Entrega no encontrada")
                val solutionImageBase64 = subDoc.getString("solutionImage")
                // A missing timestamp becomes 0, the epoch, so the date shown is the epoch day in
                // the device's time zone.
                val ts = subDoc.getLong("timestamp") ?: 0L
                
                val dateStr = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale("es", "ES")).format(java.util.Date(ts))

                val userDoc = db.collection("usuarios").document(studentId).get().await()
                // A missing or absent user does not fail the load; the name falls back to a
                // placeholder and the photo stays null.
                val sName = userDoc.getString("fullName") ?: "Alumno"
                val sPhotoBase64 = userDoc.getString("photoUrl")

                val challengeDoc = db.collection("daily_challenges").document(challengeId).get().await()
                val problemId = challengeDoc.getString("problemId") ?: throw Exception("El reto ya no existe")

                val problemDoc = db.collection("problemas").document(problemId).get().await()
                val pTitle = problemDoc.getString("titulo") ?: ""
                val pStatement = problemDoc.getString("enunciado") ?: ""
                val pImageBase64 = problemDoc.getString("imagenDescriptiva")

                // A freshly built state replaces the old one, so error and isSuccess go back to
                // their defaults.
                _uiState.value = CorrectionUiState(
                    isLoading = false,
                    studentName = sName,
                    studentPhotoBase64 = sPhotoBase64,
                    dateStr = dateStr,
                    problemTitle = pTitle,
                    problemStatement = pStatement,
                    problemImageBase64 = pImageBase64,
                    submissionImageBase64 = solutionImageBase64
                )
            } catch (e: Exception) {
                // The exception text is appended, so a missing submission shows as "Error cargando
                // datos: Entrega no encontrada".
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Error cargando datos: ${e.message}")
            }
        }
    }

    fun gradeSubmission(submissionId: String, isCorrect: Boolean) {
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true)
                
                val statusStr = if (isCorrect) "CORRECT" else "INCORRECT"
                // The status change and the counter increments commit together or not at all.
                val batch = db.batch()

                val subRef = db.collection("daily_challenge_submissions").document(submissionId)
                batch.update(subRef, "status", statusStr)
                
                // This read sees the document before the batch is committed, since the status
                // update above is only queued.
                val subDoc = subRef.get().await()
                val studentId = subDoc.getString("studentId")
                // With no studentId, the batch holds only the status update, and no statistics
                // change.
                if (studentId != null) {
                    val userRef = db.collection("usuarios").document(studentId)
                    // The dotted paths update fields inside the estadisticas map, and the
                    // increments are applied on the server. Every graded answer is a question.
                    batch.update(userRef, "estadisticas.globalTotalPreguntas", FieldValue.increment(1))
                    if (isCorrect) {
                        batch.update(userRef, "estadisticas.globalAciertos", FieldValue.increment(1))
                    }
                }

                batch.commit().await()
                // isSuccess is set only after the commit succeeds; a failed commit reaches the
                // catch block and leaves it false.
                _uiState.value = _uiState.value.copy(isLoading = false, isSuccess = true)

            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Error al corregir: ${e.message}")
            }
        }
    }
}
