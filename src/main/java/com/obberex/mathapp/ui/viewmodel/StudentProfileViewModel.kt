/*
 * Backs a screen that shows one student's profile, reading the student id from the navigation
 * arguments when the ViewModel is built. Construction starts a single coroutine that fills the
 * name and photo, scape room, test, stats and daily challenge history flows, each with its own
 * loading flag. Every load failure is only printed, so the screen gets an empty list or a null
 * value once the flag turns false. A photo upload shrinks and re-encodes the chosen image, then
 * writes it to two Firestore documents in one batch. Unlinking deletes the student's entry under
 * the current user's "students" subcollection.
 */
package com.obberex.mathapp.ui.viewmodel

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.ChallengeHistoryItem
import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.data.model.UserStats
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.UserRepository
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

class StudentProfileViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    private val db = FirebaseFirestore.getInstance()

    private val userRepository = UserRepository()

    // Obtenemos el ID que pasamos por los argumentos de navegación
    private val studentId: String = checkNotNull(savedStateHandle["studentId"])
    private val _studentName = MutableStateFlow<String?>(null)
    val studentName = _studentName.asStateFlow()

    // Historial de scape rooms (últimos 15)
    private val _scapeRoomHistory = MutableStateFlow<List<ScapeRoomHistoryItem>>(emptyList())
    val scapeRoomHistory = _scapeRoomHistory.asStateFlow()
    private val _isLoadingScapeRooms = MutableStateFlow(true)
    val isLoadingScapeRooms = _isLoadingScapeRooms.asStateFlow()

    private val _testHistory = MutableStateFlow<List<TestHistoryItem>>(emptyList())
    val testHistory = _testHistory.asStateFlow()
    private val _isLoadingTests = MutableStateFlow(true)
    val isLoadingTests = _isLoadingTests.asStateFlow()
    private val _userStats = MutableStateFlow<UserStats?>(null)
    val userStats = _userStats.asStateFlow()
    private val _isLoadingStats = MutableStateFlow(true)
    val isLoadingStats = _isLoadingStats.asStateFlow()


    /**
     * Holds the same argument as studentId, and nothing here changes it. Firestore document paths
     * read it through studentIdaux, while repository calls and the submissions query use
     * studentId.
     */
    private val _studentId = MutableStateFlow<String>(
        checkNotNull(savedStateHandle["studentId"])
    )
    val studentIdaux = _studentId.asStateFlow()


    private val _challengeHistory = MutableStateFlow<List<ChallengeHistoryItem>>(emptyList())
    val challengeHistory = _challengeHistory.asStateFlow()
    private val _isLoadingChallenges = MutableStateFlow(true)
    val isLoadingChallenges = _isLoadingChallenges.asStateFlow()

    private val _isUnlinking = MutableStateFlow(false)
    val isUnlinking = _isUnlinking.asStateFlow()
    private val _unlinkSuccess = MutableStateFlow(false)
    val unlinkSuccess = _unlinkSuccess.asStateFlow()

    /**
     * Initializers and init blocks run in declaration order, so this starts before the photo flows
     * below are created. _studentPhotoUrl is only written from inside the Firestore success
     * listener.
     */
    init {
        cargarDatosDelAlumno()
    }

    // Foto del alumno
    private val _studentPhotoUrl = MutableStateFlow<String?>(null)
    val studentPhotoUrl = _studentPhotoUrl.asStateFlow()
    // Estado de carga de la foto
    private val _isUploadingPhoto = MutableStateFlow(false)
    val isUploadingPhoto = _isUploadingPhoto.asStateFlow()

    /**
     * _isLoadingChallenges is not set back to true here; it relies on its initial value.
     */
    private fun cargarDatosDelAlumno() {
        _isLoadingScapeRooms.value = true
        _isLoadingTests.value = true
        _isLoadingStats.value = true

        viewModelScope.launch {

            // 1. Obtenemos los datos del alumno
            db.collection("usuarios").document(studentIdaux.value).get()
                .addOnSuccessListener { doc ->
                    if (doc.exists()) {
                        _studentName.value = doc.getString("fullName") ?: "Alumno"
                        _studentPhotoUrl.value = doc.getString("photoUrl")
                    } else {
                        _studentName.value = "Desconocido"
                    }
                }


            // 2. Cargamos Scape Rooms
            when (val result = userRepository.getScapeRoomHistory(studentId, limit = 15)) {
                is Result.Success -> _scapeRoomHistory.value = result.data
                is Result.Error -> println("Error Scape: ${result.exception.message}")
            }
            _isLoadingScapeRooms.value = false

            // 3. Cargamos Tests
            when (val result = userRepository.getTestHistory(studentId)) {
                is Result.Success -> _testHistory.value = result.data
                is Result.Error -> println("Error Test: ${result.exception.message}")
            }
            _isLoadingTests.value = false

            // 4. Cargamos Estadísticas
            when (val result = userRepository.getUserStats(studentId)) {
                is Result.Success -> _userStats.value = result.data
                is Result.Error -> println("Error Stats: ${result.exception.message}")
            }
            _isLoadingStats.value = false

            // One query gets the submissions, then one read per submission fetches its challenge
            // title, one at a time, so the time grows with the number of submissions.
            try {
                // Buscamos las entregas de este alumno usando su studentId
                val submissionsDocs = db.collection("daily_challenge_submissions")
                    .whereEqualTo("studentId", studentId)
                    .get()
                    .await()

                val list = mutableListOf<ChallengeHistoryItem>()

                for (subDoc in submissionsDocs.documents) {
                    // Submissions without a challengeId are dropped. A missing status shows as
                    // "PENDING", and a missing timestamp becomes 0, which sorts it last.
                    val challengeId = subDoc.getString("challengeId") ?: continue
                    val status = subDoc.getString("status") ?: "PENDING"
                    val timestamp = subDoc.getLong("timestamp") ?: 0L

                    // Le pedimos a Firebase el título de este reto
                    try {
                        val challengeDoc = db.collection("daily_challenges")
                            .document(challengeId)
                            .get()
                            .await()

                        // A challenge document that no longer exists returns null for "title", so
                        // it gets this text rather than the catch branch below.
                        val challengeTitle = challengeDoc.getString("title") ?: "Reto eliminado"

                        list.add(
                            ChallengeHistoryItem(
                                submissionId = subDoc.id,
                                challengeTitle = challengeTitle,
                                status = status,
                                timestamp = timestamp
                            )
                        )
                    } catch (e: Exception) {
                        // Si no se puede obtener el reto, ponemos un mensaje genérico
                        list.add(
                            ChallengeHistoryItem(
                                submissionId = subDoc.id,
                                challengeTitle = "Reto no disponible",
                                status = status,
                                timestamp = timestamp
                            )
                        )
                    }
                }

                // Ordenamos para que salga la más reciente primero
                _challengeHistory.value = list.sortedByDescending { it.timestamp }

            } catch (e: Exception) {
                // Any failure of the submissions query leaves the history as it was; the finally
                // block still clears the loading flag.
                println("Error Challenges: ${e.message}")
            } finally {
                _isLoadingChallenges.value = false
            }
        }
    }


    fun uploadProfilePhoto(uri: Uri, contentResolver: ContentResolver) {
        // Evitar subidas simultáneas
        if (_isUploadingPhoto.value) return

        // With no signed-in user the method returns before raising the uploading flag, so the UI
        // sees no change.
        val teacherId = userRepository.getUserId() ?: return

        _isUploadingPhoto.value = true

        viewModelScope.launch {
            try {
                // Convertir a Base64 (en hilo secundario)
                val imageBase64 = withContext(Dispatchers.IO) {
                    convertUriToBase64(contentResolver, uri.toString())
                }

                // Validar tamaño
                if (imageBase64.length > 900000) {
                    throw Exception("La imagen es demasiado grande (máx ~700KB).")
                }

                // Guardar en DOS lugares (batch para atomicidad)
                val batch = db.batch()

                // 1. Actualizar en colección global "usuarios"
                val userDocRef = db.collection("usuarios").document(studentIdaux.value)
                // update fails if the document does not exist, and a failed write makes the whole
                // batch fail. Neither document changes then, and neither does the local photo.
                batch.update(userDocRef, "photoUrl", imageBase64)

                // 2. Actualizar en subcolección "students" del profesor
                val studentDocRef = db.collection("usuarios")
                    .document(teacherId)
                    .collection("students")
                    .document(studentIdaux.value)
                batch.update(studentDocRef, "photoUrl", imageBase64)

                // Commit
                batch.commit().await()

                // Actualizar local
                _studentPhotoUrl.value = imageBase64


                // The flag is cleared on both paths, so a later upload can start again.
                _isUploadingPhoto.value = false

            } catch (e: Exception) {
                println("❌ Error al subir foto: ${e.message}")
                _isUploadingPhoto.value = false
            }
        }
    }

    // Reduce la imagen y la comprime en JPEG hasta que quepa en el límite antes de pasarla a Base64
    private fun convertUriToBase64(contentResolver: ContentResolver, uriString: String): String {
        // The string goes back to a Uri so the stream can be opened twice.
        val uri = Uri.parse(uriString)
        var inputStream: InputStream? = null
        try {
            // Primero leemos solo las dimensiones
            inputStream = contentResolver.openInputStream(uri)
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
            // outHeight. The stream is used up afterwards, so it is closed and opened again for
            // the real decode.
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream?.close()

            options.inSampleSize = calculateInSampleSize(options, 800, 800)
            options.inJustDecodeBounds = false

            inputStream = contentResolver.openInputStream(uri)
            // Decodes at the reduced size chosen above, so a large photo never loads at full
            // resolution.
            val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                ?: throw Exception("No se pudo decodificar el bitmap")

            // Bajamos la calidad de 10 en 10 mientras siga siendo demasiado grande
            val outputStream = ByteArrayOutputStream()
            var quality = 95
            // Qualities tried are 95, 85, 75, 65, 55, 45 and 35. The loop stops at the first
            // output of 660000 bytes or less, or once quality drops to 25 or below. 660000 bytes
            // stay under the 900000-character check once in Base64 with its line breaks.
            do {
                // reset drops the previous attempt, so size() measures only the current quality.
                outputStream.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                quality -= 10
            } while (outputStream.size() > 660000 && quality > 30)

            // Reached when even quality 35 produced more than 660000 bytes.
            if (outputStream.size() > 660000) {
                throw Exception("La imagen es demasiado grande (incluso al 30% de calidad).")
            }

            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        } catch (e: Exception) {
            // The stack trace is printed and the exception rethrown, so uploadProfilePhoto's catch
            // still clears its flag.
            e.printStackTrace()
            throw e
        } finally {
            inputStream?.close()
        }
    }

    /**
     * Returns a power of two that keeps both decoded sides at or above the requested size. For
     * 4000x3000 with 800x800, the halves 2000x1500 pass at 1 and give 2; at 2 they become 1000x750
     * and 750 fails, so 2 is returned and the decode is 2000x1500. An image already within bounds,
     * or with unknown (-1) sizes, gets 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height, width) = options.outHeight to options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Only the entry under the current user's "students" subcollection is deleted; the student's
     * own "usuarios" document stays. Without a signed-in user nothing happens.
     */
    fun unlinkStudent() {
        val teacherId = userRepository.getUserId() ?: return
        val sId = _studentId.value

        _isUnlinking.value = true
        viewModelScope.launch {
            try {
                // Eliminamos al estudiante de la subcolección "students" del profesor
                db.collection("usuarios").document(teacherId).collection("students")
                    .document(sId).delete().await()

                // Stays true once set; nothing here resets it.
                _unlinkSuccess.value = true
            } catch (e: Exception) {
                println("❌ Error al desvincular alumno: ${e.message}")
            } finally {
                // Cleared on success and failure alike, after unlinkSuccess has been set on
                // success.
                _isUnlinking.value = false
            }
        }
    }
}
