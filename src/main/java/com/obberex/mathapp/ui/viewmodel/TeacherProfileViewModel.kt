package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.obberex.mathapp.data.model.Alumno
import com.obberex.mathapp.data.model.TeacherSessionReport
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.TeacherRepository
import com.obberex.mathapp.data.repository.UserRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class TeacherProfileViewModel : ViewModel() {

    private val teacherRepository = TeacherRepository()
    private val auth = FirebaseAuth.getInstance()
    private val userRepository = UserRepository()

    // Estado para la invitación
    private val _invitationState =
        MutableStateFlow<InvitationState>(InvitationState.Idle)
    val invitationState: StateFlow<InvitationState> = _invitationState.asStateFlow()

    // Estado para la lista de alumnos
    private val _students = MutableStateFlow<List<Alumno>>(emptyList())
    val students: StateFlow<List<Alumno>> =
        _students.asStateFlow()

    // --- Lista LIMITADA (Para el resumen en Dashboard) ---
    private val _limitedStudents = MutableStateFlow<List<Alumno>>(emptyList())
    val limitedStudents: StateFlow<List<Alumno>> = _limitedStudents.asStateFlow()

    // --- Lista COMPLETA de alumnos ---
    private val _allStudents = MutableStateFlow<List<Alumno>>(emptyList())
    val allStudents: StateFlow<List<Alumno>> = _allStudents.asStateFlow()

    // Control de estado para saber si se está cargando la lista completa
    private val _allStudentsLoading = MutableStateFlow(false)
    val allStudentsLoading: StateFlow<Boolean> = _allStudentsLoading.asStateFlow()

    // Estado para el historial (Resumen corto - últimas 10 clases)
    private val _sessionHistory = MutableStateFlow<List<TeacherSessionReport>>(emptyList())
    val sessionHistory: StateFlow<List<TeacherSessionReport>> = _sessionHistory.asStateFlow()

    // --- Estado para el historial completo ---
    private val _allSessionHistory = MutableStateFlow<List<TeacherSessionReport>>(emptyList())
    val allSessionHistory: StateFlow<List<TeacherSessionReport>> = _allSessionHistory.asStateFlow()

    // Control de estado de carga del historial completo
    private val _isLoadingHistory = MutableStateFlow(false)
    val isLoadingHistory: StateFlow<Boolean> = _isLoadingHistory.asStateFlow()

    // --- Estados del formulario de cambio de contraseña ---
    private val _passwordChangeStatus = MutableStateFlow<String?>(null)
    val passwordChangeStatus: StateFlow<String?> = _passwordChangeStatus.asStateFlow()

    private val _isLoadingPasswordChange = MutableStateFlow(false)
    val isLoadingPasswordChange: StateFlow<Boolean> = _isLoadingPasswordChange.asStateFlow()

    /**
     * Only the short lists are loaded here; the full lists load only when fetchAllStudents or
     * fetchAllSessionHistory is called.
     */
    init {
        // Al iniciar el perfil, traemos SOLO el resumen de los últimos 15
        fetchMyStudents()

        // También se carga el historial resumido
        fetchSessionHistory()
    }

    fun generateAndSaveCode() {
        // Set before the coroutine starts so the UI shows the loading state immediately.
        _invitationState.value = InvitationState.Loading

        viewModelScope.launch {
            when (val result = teacherRepository.createTeacherInvitation()) {
                is Result.Success -> {
                    _invitationState.value =
                        InvitationState.Success(result.data)
                }
                is Result.Error -> {
                    _invitationState.value =
                        InvitationState.Error(
                            result.exception.message ?: "Error desconocido"
                        )
                }
            }
        }
    }

    fun sendNotificationMessage(title: String, content: String, recipientUids: List<String>) {
        viewModelScope.launch {
            // The outcome is only printed; no state is exposed for the UI to react to.
            when (val result = teacherRepository.sendMessage(title, content, recipientUids)) {
                is Result.Success ->
                    println("✅ Mensaje enviado correctamente vía Repository.")
                is Result.Error ->
                    println("❌ Error enviando mensaje: ${result.exception.message}")
            }
        }
    }

    /// Traer Alumnos  Asignados (Versión LIMITADA - Últimos 15)

    fun fetchMyStudents() {
        // With no user id nothing is fetched and the list stays empty.
        val currentUserId = userRepository.getUserId() ?: return

        viewModelScope.launch {
            // Segundo parámetro: límite de alumnos a traer
            val result = userRepository.getStudentsForTeacher(currentUserId, limit = 15L)
            when (result) {
                is Result.Success ->
                    _limitedStudents.value = result.data // Guardamos en el estado limitado
                is Result.Error -> {
                    _limitedStudents.value = emptyList() // Lista vacía en caso de error
                    println("Error fetching limited students: ${result.exception.message}")
                }
            }
        }
    }
    /// Traer Todos los Alumnos (Versión COMPLETA)


    // --- Obtener TODOS los alumnos ---
    fun fetchAllStudents() {
        val currentUserId = userRepository.getUserId() ?: return

        // Evitamos recargar si ya está cargando
        if (_allStudentsLoading.value) return

        _allStudentsLoading.value = true

        viewModelScope.launch {
            // Sin pasar límite se usa el valor por defecto del repositorio
            val result = userRepository.getStudentsForTeacher(currentUserId)

            when (result) {
                is Result.Success -> {
                    _allStudents.value = result.data
                    _allStudentsLoading.value = false
                }
                is Result.Error -> {
                    // On failure the full list is emptied rather than keeping an older result.
                    _allStudents.value = emptyList()
                    _allStudentsLoading.value = false
                    println("Error fetching all students: ${result.exception.message}")
                }
            }
        }
    }

    //Limpia el estado de los alumnos
    fun clearAllStudents() {
        // This does not cancel a fetch already running; its result is still stored when it
        // completes.
        _allStudents.value = emptyList()
        _allStudentsLoading.value = false
    }

    fun resetInvitationState() {
        _invitationState.value =
            InvitationState.Idle
    }

    /// Función para obtener el historial

    fun fetchSessionHistory() {
        val currentUserId = userRepository.getUserId() ?: return

        viewModelScope.launch {
            when (val result = userRepository.getTeacherSessionHistory(currentUserId, limit = 10L)) {
                is Result.Success ->
                    _sessionHistory.value = result.data
                is Result.Error ->
                    println("Error loading history: ${result.exception.message}")
            }
        }
    }

    // --- Función para cargar TODO el historial ---
    fun fetchAllSessionHistory() {
        val currentUserId = userRepository.getUserId() ?: return
        // Same guard as fetchAllStudents; the flag is reset after either outcome.
        if (_isLoadingHistory.value) return // Evitar recargas duplicadas

        _isLoadingHistory.value = true
        viewModelScope.launch {
            // Sin pasar 'limit' se usa el valor por defecto del repositorio
            when (val result = userRepository.getTeacherSessionHistory(currentUserId)) {
                is Result.Success ->
                    _allSessionHistory.value = result.data
                is Result.Error ->
                    println("Error loading all history: ${result.exception.message}")
            }
            _isLoadingHistory.value = false
        }
    }

    /// Función para cambiar la contraseña
    /// Cambiar contraseña del Maestro usando Re-autenticación
    fun changePassword(currentPass: String, newPass: String) {
        val user = auth.currentUser
        val email = user?.email

        // Without a signed-in user with an email, nothing happens: the loading flag and status
        // stay as they were.
        if (user == null || email == null) return

        _isLoadingPasswordChange.value = true
        // Clears any earlier result so the form does not show a stale outcome while this attempt
        // runs.
        _passwordChangeStatus.value = null

        viewModelScope.launch {
            try {
                // 1. Crear el Token de Credencial (Prueba de identidad)
                val credential = EmailAuthProvider.getCredential(email, currentPass)

                // 2. Re-autenticar al usuario con su password actual
                user.reauthenticate(credential).await()

                // 3. Si pasó la re-autenticación, actualizamos a la nueva
                user.updatePassword(newPass).await()

                _passwordChangeStatus.value = "SUCCESS"

            } catch (e: Exception) {
                // Manejo de errores comunes
                // The weak-password message also names the password, so it is checked first.
                val errorMsg = when {
                    e.message?.contains("weak") == true -> "La nueva contraseña es demasiado débil."
                    e.message?.contains("password") == true -> "La contraseña actual no es correcta."
                    else -> "Error: ${e.message}"
                }
                // Callers tell the outcome apart by the value: null means no result yet, "SUCCESS"
                // means it worked, and anything starting with "ERROR: " is a failure.
                _passwordChangeStatus.value = "ERROR: $errorMsg"
            } finally {
                // Runs on success and on failure, so the loading flag is always released.
                _isLoadingPasswordChange.value = false
            }
        }
    }

    fun resetPasswordStatus() {
        _passwordChangeStatus.value = null
    }
}
