/*
 * Loads daily challenges for the signed-in user into a StateFlow of ChallengeListState, and picks
 * a path from the role stored in the user's profile document. Teachers get a live list of the
 * challenges they created. Everyone else gets their submissions and the challenges from the
 * teachers whose students subcollections list them, both live. Each snapshot listener overwrites
 * one of two cached fields and then rebuilds the whole list through updateUiWithMixedData, so the
 * two streams can arrive in either order. Listener registrations are kept and removed in
 * onCleared.
 */
package com.obberex.mathapp.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.obberex.mathapp.data.model.DailyChallenge
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DailyChallengeViewModel : ViewModel() {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    private val _uiState = MutableStateFlow<ChallengeListState>(ChallengeListState.Loading)
    val uiState: StateFlow<ChallengeListState> = _uiState.asStateFlow()

    // Cache local
    private var rawChallenges: List<DailyChallenge> = emptyList()
    /**
     * Ids of challenges this student has a submission for. It stays empty for teachers, so their
     * challenges are never marked completed.
     */
    private var completedChallengeIds: Set<String> = emptySet()

    // Snapshot listener registrations, removed when the view model is cleared.
    private val listeners = mutableListOf<ListenerRegistration>()

    init {
        detectRoleAndLoadData()
    }

    private fun detectRoleAndLoadData() {
        val uid = auth.currentUser?.uid
        if (uid == null) {
            _uiState.value = ChallengeListState.Error("Usuario no autenticado")
            return
        }

        db.collection("usuarios").document(uid).get()
            .addOnSuccessListener { document ->
                val rol = document.getString("rol")?.trim() ?: "ALUMNO"

                if (rol.equals("PROFESOR", ignoreCase = true)) {
                    fetchTeacherChallenges(uid)
                } else {
                    // Both calls start at once. Until submissions arrive, completedChallengeIds is
                    // empty and every challenge shows as not completed.
                    listenToMySubmissions(uid)
                    findTeachersAndFetchChallenges(uid)
                }
            }
            .addOnFailureListener { e ->
                _uiState.value = ChallengeListState.Error("Error perfil: ${e.message}")
            }
    }

    private fun listenToMySubmissions(studentId: String) {
        listeners += db.collection("daily_challenge_submissions")
            .whereEqualTo("studentId", studentId)
            .addSnapshotListener { snapshots, e ->
                if (e != null) {
                    _uiState.value = ChallengeListState.Error("Error: ${e.message}")
                    return@addSnapshotListener
                }
                if (snapshots != null) {
                    // Submissions without a challengeId are dropped, and duplicate ids collapse
                    // into one entry of the set.
                    val completedIds = snapshots.documents.mapNotNull { it.getString("challengeId") }.toSet()
                    this.completedChallengeIds = completedIds
                    updateUiWithMixedData(filterOldChallenges = true)
                }
            }
    }

    private fun fetchTeacherChallenges(myUserId: String) {
        listeners += db.collection("daily_challenges")
            .whereEqualTo("createdBy", myUserId)
            .orderBy("timestampPosted", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshots, e ->
                if (e != null) {
                    _uiState.value = ChallengeListState.Error("Error: ${e.message}")
                    return@addSnapshotListener
                }
                if (snapshots != null) {
                    // Documents that fail to map are skipped, and the Firestore document id
                    // replaces whatever id the mapped object held.
                    this.rawChallenges = snapshots.documents.mapNotNull {
                        it.toObject(DailyChallenge::class.java)?.copy(id = it.id)
                    }
                    // Teachers see all their challenges, including ones that expired more than a
                    // week ago.
                    updateUiWithMixedData(filterOldChallenges = false)
                }
            }
    }

    private fun findTeachersAndFetchChallenges(studentId: String) {
        db.collectionGroup("students")
            .whereEqualTo("uid", studentId)
            .get()
            .addOnSuccessListener { snapshots ->
                if (!snapshots.isEmpty) {
                    val teacherIds = snapshots.documents.mapNotNull {
                        // A match under teacher/students/doc has the teacher document as its
                        // grandparent, so that id is the teacher id. A match with no grandparent
                        // document is skipped.
                        it.reference.parent.parent?.id
                    }.distinct()

                    if (teacherIds.isNotEmpty()) {
                        fetchChallengesFromMultipleTeachers(teacherIds)
                    } else {
                        _uiState.value = ChallengeListState.Error("Error IDs profes")
                    }
                } else {
                    // A student who is not listed under any teacher gets an empty success list,
                    // not an error.
                    _uiState.value = ChallengeListState.Success(emptyList())
                }
            }
            .addOnFailureListener { e ->
                _uiState.value = ChallengeListState.Error("Error: ${e.message}")
            }
    }

    private fun fetchChallengesFromMultipleTeachers(teacherIds: List<String>) {
        listeners += db.collection("daily_challenges")
            .whereIn("createdBy", teacherIds)
            .addSnapshotListener { snapshots, e ->
                if (e != null) {
                    _uiState.value = ChallengeListState.Error("Error: ${e.message}")
                    return@addSnapshotListener
                }
                if (snapshots != null) {
                    this.rawChallenges = snapshots.documents.mapNotNull {
                        it.toObject(DailyChallenge::class.java)?.copy(id = it.id)
                    }
                    // Students only see challenges that have not been expired for more than seven
                    // days.
                    updateUiWithMixedData(filterOldChallenges = true)
                }
            }
    }

    private fun updateUiWithMixedData(filterOldChallenges: Boolean) {
        val now = System.currentTimeMillis()
        val daysToLookBack = 7

        // The product 7*24*60*60*1000 = 604,800,000 fits in an Int before it is subtracted from
        // the Long now.
        val threshold = now - daysToLookBack * 24 * 60 * 60 * 1000

        var finalList = rawChallenges.map { challenge ->
            challenge.copy(
                isExpired = now > challenge.timestampExpires,
                isCompleted = completedChallengeIds.contains(challenge.id)
            )
        }

        if (filterOldChallenges) {
            // For example, with now = 1,000,000,000 the threshold is 395,200,000, so a challenge
            // expiring at 395,200,000 or earlier is dropped.
            finalList = finalList.filter { it.timestampExpires > threshold }
        }

        // False sorts before true, so pending challenges come before completed ones. Within each
        // group, active ones come before expired ones, and then the newest posted comes first.
        finalList = finalList.sortedWith(
            compareBy<DailyChallenge> { it.isCompleted }
                .thenBy { it.isExpired }
                .thenByDescending { it.timestampPosted }
        )

        _uiState.value = ChallengeListState.Success(finalList)
    }

    fun deleteChallenge(challengeId: String) {
        // An empty id returns without any Firestore call.
        if (challengeId.isEmpty()) return

        db.collection("daily_challenges").document(challengeId)
            .delete()
            .addOnSuccessListener {
                Log.d("DEBUG_APP", "Reto eliminado correctamente")
            }
            .addOnFailureListener { e ->
                _uiState.value = ChallengeListState.Error("Error al eliminar: ${e.message}")
            }
    }

    override fun onCleared() {
        // Stops every snapshot listener registered above. The one-shot get calls are not tracked.
        listeners.forEach { it.remove() }
    }
}
