/*
 * Backs a profile screen by reading the signed-in user's name, photo, histories and stats from
 * Firestore and from UserRepository, and publishes each as a read-only StateFlow, most of them
 * paired with a loading flag. At construction, two Firestore snapshot listeners on messages_sent
 * start keeping the inbox list and a has-any flag current. Marking a message read removes the user
 * from its recipients in a transaction, and both listeners then pick up the change on their own.
 * Loaders are independent coroutines in viewModelScope; on failure they mostly keep earlier data,
 * while the full-history loaders clear it. A chosen photo is downscaled, compressed to JPEG and
 * stored as Base64 text in the user's photoUrl field.
 */
package com.obberex.mathapp.ui.viewmodel

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.obberex.mathapp.data.model.ChallengeHistoryItem
import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.data.model.SentMessage
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.data.model.UserStats
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.UserRepository
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Both message listeners start during construction, so a user must already be signed in when the
 * view model is created. Otherwise the inbox stays empty, and only observeNotifications can be
 * called again later.
 */
class ProfileViewModel : ViewModel() {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    private val userRepository = UserRepository()
    
    private val _notifications = MutableStateFlow<List<SentMessage>>(emptyList())
    val notifications: StateFlow<List<SentMessage>> = _notifications.asStateFlow()

    /**
     * Starts true, so the inbox shows loading until the first snapshot arrives or the no-user path
     * clears it.
     */
    private val _isLoadingNotifications = MutableStateFlow(true)
    val isLoadingNotifications: StateFlow<Boolean> = _isLoadingNotifications.asStateFlow()

    /**
     * Stays null until cargarNombreUsuario succeeds. It becomes "Usuario" when the document lacks
     * fullName and "Desconocido" when the document does not exist.
     */
    private val _nombreUsuario = MutableStateFlow<String?>(null)
    val nombreUsuario: StateFlow<String?> = _nombreUsuario.asStateFlow()

    /**
     * Holds the Base64 JPEG text written by uploadProfilePhoto, or whatever the user document's
     * photoUrl field contains.
     */
    private val _userPhotoUrl = MutableStateFlow<String?>(null)
    val userPhotoUrl: StateFlow<String?> = _userPhotoUrl.asStateFlow()

    private val _isUploadingPhoto = MutableStateFlow(false)
    val isUploadingPhoto: StateFlow<Boolean> = _isUploadingPhoto.asStateFlow()

    private val _scapeRoomHistory = MutableStateFlow<List<ScapeRoomHistoryItem>>(emptyList())
    val scapeRoomHistory: StateFlow<List<ScapeRoomHistoryItem>> = _scapeRoomHistory.asStateFlow()
    /**
     * Starts true even though nothing in init loads this history; only a call to cargarDatos or
     * cargarScapeRoomHistory clears it. The same holds for the test and stats flags.
     */
    private val _isLoadingScapeRooms = MutableStateFlow(true)
    val isLoadingScapeRooms: StateFlow<Boolean> = _isLoadingScapeRooms.asStateFlow()

    private val _testHistory = MutableStateFlow<List<TestHistoryItem>>(emptyList())
    val testHistory: StateFlow<List<TestHistoryItem>> = _testHistory.asStateFlow()
    private val _isLoadingTests = MutableStateFlow(true)
    val isLoadingTests: StateFlow<Boolean> = _isLoadingTests.asStateFlow()

    private val _userStats = MutableStateFlow<UserStats?>(null)
    val userStats: StateFlow<UserStats?> = _userStats.asStateFlow()
    private val _isLoadingStats = MutableStateFlow(true)
    val isLoadingStats: StateFlow<Boolean> = _isLoadingStats.asStateFlow()

    // --- 1. HISTORIAL COMPLETO ---
    private val _allScapeRoomHistory = MutableStateFlow<List<ScapeRoomHistoryItem>>(emptyList())
    val allScapeRoomHistory: StateFlow<List<ScapeRoomHistoryItem>> = _allScapeRoomHistory.asStateFlow()
    /**
     * Starts false because the full history loads only on an explicit cargarAllScapeRoomHistory
     * call.
     */
    private val _isLoadingAllScapeRooms = MutableStateFlow(false)
    val isLoadingAllScapeRooms: StateFlow<Boolean> = _isLoadingAllScapeRooms.asStateFlow()

    private val _allTestHistory = MutableStateFlow<List<TestHistoryItem>>(emptyList())
    val allTestHistory: StateFlow<List<TestHistoryItem>> = _allTestHistory.asStateFlow()
    private val _isLoadingAllTestHistory = MutableStateFlow(false)
    val isLoadingAllTestHistory: StateFlow<Boolean> = _isLoadingAllTestHistory.asStateFlow()

    // --- 2. CAMBIO DE CONTRASEÑA ---
    private val _passwordChangeStatus = MutableStateFlow<String?>(null)
    val passwordChangeStatus: StateFlow<String?> = _passwordChangeStatus.asStateFlow()
    private val _isLoadingPasswordChange = MutableStateFlow(false)
    val isLoadingPasswordChange: StateFlow<Boolean> = _isLoadingPasswordChange.asStateFlow()

    // --- ESTADO: INDICADOR DE BUZÓN ---
    private val _hasNotifications = MutableStateFlow(false)
    /**
     * True while at least one messages_sent document still lists this user in recipientIds. Once
     * markNotificationAsRead has handled the last such message, the flag turns false.
     */
    val hasNotifications: StateFlow<Boolean> = _hasNotifications

    // Registrations of the two message listeners, removed when the view model is cleared. They are
    // declared before init, which sets them.
    private var notificationsRegistration: ListenerRegistration? = null
    private var hasNotificationsRegistration: ListenerRegistration? = null


    init {
        startListeningForNotifications()
        observeNotifications()
    }

    /**
     * These fields are declared after init. Property initializers run in declaration order, so
     * they are not yet set while init runs; the two methods called from init must not touch them.
     */
    private val _challengeHistory = MutableStateFlow<List<ChallengeHistoryItem>>(emptyList())
    val challengeHistory: StateFlow<List<ChallengeHistoryItem>> = _challengeHistory.asStateFlow()

    private val _isLoadingChallenges = MutableStateFlow(false)
    val isLoadingChallenges: StateFlow<Boolean> = _isLoadingChallenges.asStateFlow()

    fun observeNotifications() {
        // Without a signed-in user it returns quietly and leaves the flag at false.
        val userId = userRepository.getUserId() ?: return

        // A repeated call replaces the earlier listener instead of adding another.
        hasNotificationsRegistration?.remove()
        // Uses the same filter as the inbox listener but without ordering, because only whether
        // the result is empty matters here.
        hasNotificationsRegistration = db.collection("messages_sent")
            .whereArrayContains("recipientIds", userId)
            .addSnapshotListener { snapshots, error ->
                if (error != null) {
                    // On a listener error the flag keeps its last value rather than being reset.
                    println("\u274c Error al observar notificaciones: ${error.message}")
                    return@addSnapshotListener
                }

                if (snapshots != null && !snapshots.isEmpty) {
                    _hasNotifications.value = true
                } else {
                    _hasNotifications.value = false
                }
            }
    }

    /**
     * Only init calls this private method, so it sets the registration without removing an earlier
     * one, unlike observeNotifications.
     */
    private fun startListeningForNotifications() {
        val userId = userRepository.getUserId()
        if (userId.isNullOrBlank()) {
            _isLoadingNotifications.value = false
            return
        }

        _isLoadingNotifications.value = true

        // Escuchar cambios en '/messages_sent'
        // Filtramos donde el array 'recipientIds' contiene mi ID
        notificationsRegistration = db.collection("messages_sent")
            .whereArrayContains("recipientIds", userId)
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    println("\u274c Error al escuchar mensajes: ${error.message}")
                    // The loading flag is cleared on errors too, so the screen never stays stuck
                    // loading. The previous list stays in place.
                    _isLoadingNotifications.value = false
                    return@addSnapshotListener
                }

                if (snapshot != null) {
                    // Documents come newest first because of the timestamp ordering, and the list
                    // keeps that order. Documents that toObject returns as null are dropped.
                    val list = snapshot.documents.mapNotNull { doc ->
                        doc.toObject(SentMessage::class.java)
                    }
                    _notifications.value = list
                }
                // Runs for every snapshot, including later ones, so the flag ends false after the
                // first callback and stays false.
                _isLoadingNotifications.value = false
            }
    }

    fun markNotificationAsRead(messageId: String) {
        val userId = userRepository.getUserId()
        if (userId.isNullOrBlank()) {
            println("Error: UID del alumno no disponible")
            return
        }

        // Only a document reference is built here; nothing is read until the transaction runs.
        val messageRef = db.collection("messages_sent").document(messageId)

        // Usamos una transacción para asegurar que la lectura y escritura sean atómicas
        viewModelScope.launch {
            try {
                // Firestore transactions must do their reads before any writes and may rerun this
                // block if the document changes meanwhile, so the recipient list is always
                // filtered from a fresh read. For example, recipients [a, b] read by a become [b]
                // and are updated, while [a] becomes [] and the document is deleted.
                db.runTransaction { transaction ->
                    // 1. Leer el estado actual del documento
                    val snapshot = transaction.get(messageRef)

                    // 2. Obtener la lista de destinatarios
                    val recipients = snapshot.get("recipientIds") as? List<String> ?: emptyList()

                    // 3. Filtrar: Crear una nueva lista SIN mi ID (porque ya lo leí)
                    val newRecipients = recipients.filter { it != userId }

                    // 4. Tomar decisión: Borrar o Actualizar
                    if (newRecipients.isEmpty()) {
                        // Si ya no quedan destinatarios, borramos el mensaje para limpiar la BD
                        transaction.delete(messageRef)
                    } else {
                        // Si quedan otros (ej. grupo), solo sacamos mi ID
                        transaction.update(messageRef, "recipientIds", newRecipients)
                    }
                }
                    .addOnSuccessListener {
                        // The outcome of the transaction arrives through these listeners. The
                        // surrounding catch only sees exceptions thrown while the transaction is
                        // being started.
                        println("\u2705 Notificación gestionada correctamente: $messageId")
                        // No necesitamos hacer nada más, el SnapshotListener en startListeningForNotifications
                        // detectará el borrado/cambio automáticamente y actualizará la UI.
                    }
                    .addOnFailureListener { e ->
                        println("\u274c Error gestionando notificación: ${e.message}")
                    }
            } catch (e: Exception) {
                println("\u274c Excepción al procesar notificación: ${e.message}")
            }
        }
    }

    fun cargarDatos() {
        // Starts five loads that do not wait on each other. Each one updates its own flows, so
        // they can finish in any order.
        cargarNombreUsuario(); cargarScapeRoomHistory(); cargarTestHistory(); cargarChallengeHistory(); cargarUserStats()
    }

    fun cargarNombreUsuario() {
        val uid = userRepository.getUserId() ?: return
        viewModelScope.launch {
            // Only success is handled here, so a failed read leaves the name and photo at their
            // previous values. This loader has no loading flag.
            db.collection("usuarios").document(uid).get().addOnSuccessListener { doc ->
                if (doc.exists()) { _nombreUsuario.value = doc.getString("fullName") ?: "Usuario"; _userPhotoUrl.value = doc.getString("photoUrl") }
                else { _nombreUsuario.value = "Desconocido"; _userPhotoUrl.value = null }
            }
        }
    }

    fun cargarScapeRoomHistory() {
        val uid = userRepository.getUserId() ?: return
        _isLoadingScapeRooms.value = true
        // The limit of 15 is passed to the repository as given. On an error the previously shown
        // history is kept, and the flag is cleared in both cases.
        viewModelScope.launch { val r = userRepository.getScapeRoomHistory(uid, 15); if (r is Result.Success) { _scapeRoomHistory.value = r.data } else if (r is Result.Error) { println("Error Scape: ${r.exception.message}") }; _isLoadingScapeRooms.value = false }
    }

    fun cargarTestHistory() {
        val uid = userRepository.getUserId() ?: return
        _isLoadingTests.value = true
        // Follows the same pattern as the scape-room loader: on success the list is replaced, on
        // an error it is kept, and the flag is always reset.
        viewModelScope.launch { val r = userRepository.getTestHistory(uid); if (r is Result.Success) { _testHistory.value = r.data } else if (r is Result.Error) { println("Error Test: ${r.exception.message}") }; _isLoadingTests.value = false }
    }

    fun cargarUserStats() {
        val uid = userRepository.getUserId() ?: return
        _isLoadingStats.value = true
        // On an error the stats keep their last value, which is null before the first successful
        // load.
        viewModelScope.launch { val r = userRepository.getUserStats(uid); if (r is Result.Success) { _userStats.value = r.data } else if (r is Result.Error) { println("Error Stats: ${r.exception.message}") }; _isLoadingStats.value = false }
    }

    // --- 3. CARGA DE VISTA COMPLETA ---
    // Acepta un ID de estudiante opcional; si no se da, usa el del usuario actual
    fun cargarAllScapeRoomHistory(studentId: String? = null) {
        // An explicit studentId wins; for example, passing "s1" loads s1's history even while
        // another user is signed in. With no argument and no user, it returns before touching the
        // loading flag.
        val uid = studentId ?: userRepository.getUserId() ?: return
        _isLoadingAllScapeRooms.value = true
        viewModelScope.launch {
            val r = userRepository.getAllScapeRoomHistory(uid)
            if (r is Result.Success) { _allScapeRoomHistory.value = r.data }
            else if (r is Result.Error) { _allScapeRoomHistory.value = emptyList(); println("Error cargando TODO el historial de Scape Rooms: ${r.exception.message}") }
            _isLoadingAllScapeRooms.value = false
        }
    }

    fun cargarAllTestHistory(studentId: String? = null) {
        val uid = studentId ?: userRepository.getUserId() ?: return
        _isLoadingAllTestHistory.value = true
        viewModelScope.launch {
            val r = userRepository.getAllTestHistory(uid)
            // The success and error handling here matches cargarAllScapeRoomHistory.
            if (r is Result.Success) { _allTestHistory.value = r.data }
            else if (r is Result.Error) { _allTestHistory.value = emptyList(); println("Error cargando TODO el historial de Tests: ${r.exception.message}") }
            _isLoadingAllTestHistory.value = false
        }
    }

    // --- LÓGICA DE FOTO (Base64) ---
    fun uploadProfilePhoto(uri: Uri, contentResolver: ContentResolver) {
        val uid = userRepository.getUserId() ?: return
        // Ignores a new request while an upload is running, so two uploads never write photoUrl at
        // the same time.
        if (_isUploadingPhoto.value) return
        _isUploadingPhoto.value = true

        viewModelScope.launch {
            try {
                // 1. Convertir en hilo secundario
                val base64String = withContext(Dispatchers.IO) {
                    // Decoding and compressing run off the main thread. Any exception, including
                    // the size checks inside, propagates to the catch below.
                    convertUriToBase64(contentResolver, uri.toString())
                }

                // This limit counts characters, not bytes. Base64 grows data by about a third and
                // Base64.DEFAULT adds a line break every 76 characters, so 900,000 characters hold
                // roughly 666,000 JPEG bytes; the conversion keeps the JPEG at 660,000 bytes or
                // less so that it fits. The string goes into one Firestore field,
                // and the whole document must stay under Firestore's 1 MiB limit.
                if (base64String.length > 900_000) {
                    throw Exception("La imagen es demasiado grande (máx ~700KB).")
                }

                // 2. Guardar
                db.collection("usuarios").document(uid).update("photoUrl", base64String).await()
                _userPhotoUrl.value = base64String
                _isUploadingPhoto.value = false
            } catch (e: Exception) {
                println("\u274c Error al subir foto: ${e.message}")
                // On failure the shown photo keeps its old value and only the uploading flag is
                // reset.
                _isUploadingPhoto.value = false
            }
        }
    }

    private fun convertUriToBase64(contentResolver: ContentResolver, uriString: String): String {
        val uri = Uri.parse(uriString)
        var inputStream: InputStream? = null
        try {
            // 1. LEER DIMENSIONES (Sin cargar imagen gigante en memoria)
            inputStream = contentResolver.openInputStream(uri)
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight without
            // allocating pixels. It consumes the stream, which is why the stream is closed and
            // opened again before the real decode.
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream?.close()

            // 2. CALCULAR REDUCCIÓN (Máximo 800px para ahorrar RAM)
            options.inSampleSize = calculateInSampleSize(options, 800, 800)
            options.inJustDecodeBounds = false

            // 3. DECODIFICAR REDUCIDO (Created bitmap is small!)
            inputStream = contentResolver.openInputStream(uri)
            // Decoding returns null for data it cannot read as an image, and that null is turned
            // into an exception here.
            val bitmap = BitmapFactory.decodeStream(inputStream, null, options) ?: throw Exception("No se pudo decodificar el bitmap")

            // 4. COMPRIMIR A JPEG, bajando la calidad de 10 en 10 mientras supere los 660KB
            val outputStream = ByteArrayOutputStream()
            var quality = 95
            do {
                // Reset keeps the buffer but discards the previous attempt, so size() measures
                // only the current quality.
                outputStream.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                // Qualities tried are 95, 85, 75, 65, 55, 45 and 35, so there are at most seven
                // attempts. After the attempt at 35, quality drops to 25 and the loop stops.
                quality -= 10
            } while (outputStream.size() > 660_000 && quality > 30)

            // Reached only when even the lowest tried quality still exceeds 660,000 bytes.
            if (outputStream.size() > 660_000) {
                throw Exception("La imagen es demasiado grande (incluso al 30% de calidad).")
            }

            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        } catch (e: Exception) {
            // The stack trace is printed here and the exception is rethrown, so
            // uploadProfilePhoto's catch still handles it.
            e.printStackTrace()
            throw e
        } finally {
            // Closes the second stream; the first is already closed, unless an exception came
            // before it was.
            inputStream?.close()
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the requested
     * size. For 4000x3000 and 800x800, the halves are 2000x1500; at 1 both are at least 800, so
     * the size doubles to 2; at 2, 750 is below 800, so 2 is returned. Images already within the
     * requested bounds get 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.outHeight to options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

// --- 4. LÓGICA DE CARGA DE RETOS ---
    fun cargarChallengeHistory() {
        // Without a signed-in user it returns before touching the loading flag.
        val uid = userRepository.getUserId() ?: return
        _isLoadingChallenges.value = true

        viewModelScope.launch {
            try {
                // 1. Buscar envíos del alumno
                val submissionsSnapshot = db.collection("daily_challenge_submissions")
                    .whereEqualTo("studentId", uid)
                    .get()
                    .await()

                val historyList = mutableListOf<ChallengeHistoryItem>()

                // 2. Obtener detalles de cada reto (usando el título real)
                for (doc in submissionsSnapshot.documents) {
                    // Submissions without a challengeId are skipped. A missing status counts as
                    // "PENDING", and a missing timestamp becomes 0, which sorts last.
                    val challengeId = doc.getString("challengeId") ?: continue
                    val status = doc.getString("status") ?: "PENDING"
                    val timestamp = doc.getLong("timestamp") ?: 0L

                    // Buscamos el título original en 'daily_challenges'
                    var realTitle = "Reto eliminado"
                    try {
                        // Titles are fetched one at a time for each submission, so the load time
                        // grows with the number of submissions.
                        val challengeDoc = db.collection("daily_challenges").document(challengeId).get().await()
                        // A challenge document that no longer exists yields a null title and so
                        // "Reto eliminado". A failed read yields "Reto no disponible" instead, and
                        // neither stops the rest of the list.
                        realTitle = challengeDoc.getString("title") ?: "Reto eliminado"
                    } catch (e: Exception) {
                        realTitle = "Reto no disponible"
                    }

                    historyList.add(
                        ChallengeHistoryItem(
                            submissionId = doc.id,
                            challengeTitle = realTitle, // Usamos el título real obtenido
                            status = status,
                            timestamp = timestamp
                        )
                    )
                }

                // Ordenar por fecha
                _challengeHistory.value = historyList.sortedByDescending { it.timestamp }

            } catch (e: Exception) {
                // On a failure of the submissions query, the previously loaded list stays in
                // place.
                println("\u274c Error cargando historial de retos: ${e.message}")
            } finally {
                // The finally block clears the flag on both the success and the failure path.
                _isLoadingChallenges.value = false
            }
        }
    }



    // === FUNCIÓN: CAMBIAR CONTRASEÑA ===
    fun changePassword(currentPass: String, newPass: String) {
        // Without a user or an email it returns before changing either flow, so no status is ever
        // reported for that case.
        val user = auth.currentUser ?: return
        val email = user.email ?: return

        _isLoadingPasswordChange.value = true
        // Clears the status before starting, so observers see null while the request runs and then
        // exactly one result.
        _passwordChangeStatus.value = null

        viewModelScope.launch {
            try {
                // 1. Re-autenticar (Seguridad: Firebase requiere esto antes de cambiar pass)
                val credential = EmailAuthProvider.getCredential(email, currentPass)
                user.reauthenticate(credential).await()

                // 2. Actualizar contraseña
                user.updatePassword(newPass).await()

                _passwordChangeStatus.value = "SUCCESS"
            } catch (e: Exception) {
                // Traducir errores comunes
                val msg = if (e.message?.contains("weak") == true) "La nueva contraseña es demasiado débil."
                else if (e.message?.contains("password") == true) "La contraseña actual no es correcta."
                else "Error: ${e.message}"

                // Status is either "SUCCESS" or starts with "ERROR: ". Messages are matched in
                // order: the weak-password message also names the password, so it is checked
                // first.
                _passwordChangeStatus.value = "ERROR: $msg"
            } finally {
                _isLoadingPasswordChange.value = false
            }
        }
    }

    fun resetPasswordStatus() {
        // Lets the screen clear a result it has already shown, so the same status is not handled
        // twice.
        _passwordChangeStatus.value = null
    }


    /**
     * Signing out here does not remove the message listeners or clear any flows; that happens only
     * in onCleared.
     */
    fun cerrarSesion() { userRepository.cierreSesion() }

    override fun onCleared() {
        // Snapshot listeners are not tied to viewModelScope, so they must be removed explicitly.
        // Coroutines launched in that scope are cancelled with the view model.
        notificationsRegistration?.remove()
        hasNotificationsRegistration?.remove()
    }
}
