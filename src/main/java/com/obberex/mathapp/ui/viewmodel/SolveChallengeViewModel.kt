/*
 * Loads a daily challenge's problem from Firestore and uploads a photo of the solution as a Base64
 * JPEG submission. loadProblemData reads the challenge first and then the problem it points to.
 * submitSolution shrinks and compresses the picture off the main thread, then adds a PENDING
 * submission document. Both report progress through one SolveChallengeUiState flow. Its isLoading
 * flag also gates submitting, so the problem load must finish before a submission is accepted.
 */
package com.obberex.mathapp.ui.viewmodel

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class SolveChallengeViewModel : ViewModel() {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Starts with isLoading true, so submitSolution is ignored until loadProblemData has finished
     * one way or another.
     */
    private val _uiState = MutableStateFlow(SolveChallengeUiState())
    val uiState: StateFlow<SolveChallengeUiState> = _uiState.asStateFlow()

    fun loadProblemData(challengeId: String) {
        viewModelScope.launch {
            try {
                // Every exit below (missing problemId, success or exception) sets isLoading back
                // to false, and an earlier error stays until resetState.
                _uiState.value = _uiState.value.copy(isLoading = true)

                // 1. Obtener el reto para saber el ID del problema
                val challengeDoc = db.collection("daily_challenges").document(challengeId).get().await()
                val problemId = challengeDoc.getString("problemId")

                if (problemId == null) {
                    _uiState.value = _uiState.value.copy(isLoading = false, error = "Reto no encontrado o sin problema asociado.")
                    return@launch
                }

                // 2. Datos del problema
                val problemDoc = db.collection("problemas").document(problemId).get().await()
                // Missing fields fall back to a default title and an empty statement, and a
                // missing image leaves the URL null.
                val title = problemDoc.getString("titulo") ?: "Reto Diario"
                val enunciado = problemDoc.getString("enunciado") ?: ""
                val imageUrl = problemDoc.getString("imagenDescriptiva")

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    problemTitle = title,
                    problemEnunciado = enunciado,
                    problemImageUrl = imageUrl
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Error al cargar datos: ${e.message}")
            }
        }
    }

    fun submitSolution(challengeId: String, uri: Uri, contentResolver: ContentResolver) {
        // Without a signed-in user the call returns with no state change.
        val userId = auth.currentUser?.uid ?: return
        // Blocks a second submission while one is in flight, and any submission before the problem
        // has loaded.
        if (_uiState.value.isLoading) return

        _uiState.value = _uiState.value.copy(isLoading = true)

        viewModelScope.launch {
            try {
                // Convertir imagen a Base64
                val base64Image = withContext(Dispatchers.IO) {
                    convertUriToBase64(contentResolver, uri)
                }

                // Strings longer than 900000 characters are rejected through the catch below,
                // which shows this message as the error.
                if (base64Image.length > 900000) {
                    throw Exception("La imagen es demasiado grande. Intenta recortarla.")
                }

                val submission = hashMapOf(
                    "challengeId" to challengeId,
                    "studentId" to userId,
                    "solutionImage" to base64Image,
                    "timestamp" to System.currentTimeMillis(),
                    "status" to "PENDING"
                )

                // The add result arrives through these listeners, not the surrounding try, so
                // upload failures are reported here with their own message.
                db.collection("daily_challenge_submissions")
                    .add(submission)
                    .addOnSuccessListener {
                        _uiState.value = _uiState.value.copy(isLoading = false, uploadSuccess = true)
                    }
                    .addOnFailureListener { e ->
                        _uiState.value = _uiState.value.copy(isLoading = false, error = "Error al subir: ${e.message}")
                    }

            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    private fun convertUriToBase64(contentResolver: ContentResolver, uri: Uri): String {
        // A first pass reads only the size. The photo is then decoded at the largest power-of-two
        // reduction that keeps both sides at 800 px or more, as the other photo uploads do.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        var sampleSize = 1
        // For example, with a 4000x3000 photo, 2000 and 1500 pass, so sampleSize becomes 2; then
        // 1000 and 750 fail, leaving a 2000x1500 decode. Any side under 1600 keeps sampleSize at
        // 1.
        while (options.outWidth / 2 / sampleSize >= 800 && options.outHeight / 2 / sampleSize >= 800) sampleSize *= 2
        options.inSampleSize = sampleSize
        options.inJustDecodeBounds = false

        // The stream is reopened because the bounds pass read and closed the first one.
        val inputStream = contentResolver.openInputStream(uri)
        val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        inputStream?.close()
        // A null bitmap, from an unreadable stream or undecodable data, reaches the user through
        // submitSolution's catch.
        if (bitmap == null) throw Exception("No se pudo decodificar el bitmap")

        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)
        val byteArray = outputStream.toByteArray()

        // DEFAULT inserts line breaks every 76 characters, and those count toward the caller's
        // 900000 limit.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    fun resetState() {
        // Leaves the loaded problem data and isLoading untouched.
        _uiState.value = _uiState.value.copy(uploadSuccess = false, error = null)
    }
}
