/*
 * Keeps a group quiz session in Firestore: one document in "sessions" per session, with
 * "participants" and "groups" subcollections under it. A host creates the session in WAITING state
 * and players join it, each getting a group index. The host can then move or remove players and
 * set the status to PLAYING and later FINISHED, while players write their own score and progress
 * and their group's shared state. Screens watch the session, its participant list and one group's
 * state through callbackFlows, each backed by a snapshot listener that is removed when collection
 * stops. Every method finds the session document by the string passed in, which createSession sets
 * to the join code rather than the session's UUID id.
 */
package com.obberex.mathapp.data.repository

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.obberex.mathapp.data.model.GroupState
import com.obberex.mathapp.data.model.Participant
import com.obberex.mathapp.data.model.Session
import com.obberex.mathapp.data.model.SessionStatus
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.UUID

/**
 * Its only state is the Firestore instance and the collection reference, so separate instances
 * reach the same data.
 */
class SessionRepository {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Document IDs in this collection are six-character join codes, not Session.id values.
     */
    private val sessionsRef = db.collection("sessions")

    suspend fun createSession(
        hostId: String, 
        testId: String, 
        testTitle: String,
        groupSize: Int,
        random: Boolean
    ): Result<String> {
        return try {
            // The code becomes the document key, while Session.id gets a separate random UUID, so
            // a session has two identifiers and callers must use the code.
            val code = generateUniqueCode()
            val session = Session(
                id = UUID.randomUUID().toString(),
                code = code,
                hostId = hostId,
                testId = testId,
                testTitle = testTitle,
                status = SessionStatus.WAITING,
                groupSize = groupSize,
                currentRound = 0,
                randomGroups = random
            )
            // Without merge options, set writes the whole Session object at that key.
            sessionsRef.document(code).set(session).await()
            Result.Success(code)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /**
     * A one-time read: each participant document is mapped to a Participant, and an empty
     * subcollection gives an empty list inside Success.
     */
    suspend fun getParticipants(sessionId: String): Result<List<Participant>> {
        return try {
            val participants = sessionsRef.document(sessionId)
                .collection("participants")
                .get()
                .await()
                .toObjects(Participant::class.java)
            Result.Success(participants)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun joinSession(code: String, userId: String, userName: String): Result<Unit> {
        return try {
            // Checks run in this order: the code exists, the session is still WAITING, and this
            // account is not already in the room. Any failure returns Result.Error with that
            // message.
            val sessionDoc = sessionsRef.document(code).get().await()
            if (!sessionDoc.exists()) throw Exception("Código de sesión no válido")
            
            // The exists() check above makes this document present before it is mapped.
            val session = sessionDoc.toObject(Session::class.java)!!
            if (session.status != SessionStatus.WAITING) throw Exception("La sesión ya ha comenzado")

            // Verificar si ya existe un perfil con este userId en la sala
            val duplicateCheck = sessionsRef.document(code)
                .collection("participants")
                .document(userId)
                .get().await()
            
            // Participant documents are keyed by userId, so without this check a second device on
            // the same account would overwrite the first entry.
            if (duplicateCheck.exists()) {
                throw Exception("Ya hay un dispositivo conectado con esta cuenta en la sala.")
            }

            // Example: groupSize 2, random groups, members in groups 0, 0 and 1, so count is 3.
            // Group 0 has 2 members, which is not under 2, and group 1 has 1, so the newcomer gets
            // group 1. A missing or non-numeric groupIndex counts toward no group.
            val snapshot = sessionsRef.document(code)
                .collection("participants")
                .get()
                .await()
            // The count is taken before this participant's document is written. With count
            // participants some group among 0..count still has a free place.
            val count = snapshot.size()
            
            // Assign a group (0, 1, 2, 3...) based on max group size
            val assignedGroup = if (session.groupSize > 1) {
                // With random groups the newcomer takes the lowest group that has fewer members
                // than groupSize, so a place left by someone who went out is filled first. -1
                // leaves the participant for the host to place by hand. A groupSize of 1 or less
                // puts everyone in group 0.
                if (session.randomGroups) (0..count).first { group ->
                    snapshot.documents.count { it.getLong("groupIndex") == group.toLong() } < session.groupSize
                } else -1 // -1 means manual
            } else 0

            val participant = Participant(
                uid = userId,
                name = userName,
                groupIndex = assignedGroup
            )
            // The participant is written under their userId, so joinSession and leaveSession both
            // reach the same document.
            sessionsRef.document(code)
                .collection("participants")
                .document(userId)
                .set(participant)
                .await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /**
     * Counts the members whose groupIndex already equals the target. A user who is already in that
     * group is left out of the full check, so the move succeeds as a plain rewrite. Example:
     * maxGroupSize 3, and 3 members in group index 1 who do not include the user, gives "El Grupo
     * 2 está lleno (3/3)." Firestore's update fails if the participant document is missing, which
     * also comes back as Result.Error.
     */
    suspend fun moveToGroup(code: String, userId: String, targetGroupIndex: Int, maxGroupSize: Int): Result<Unit> {
        return try {
            val participantsRef = sessionsRef.document(code).collection("participants")
            
            // Verificar si el grupo destino ya está lleno
            val targetGroupMembers = participantsRef.whereEqualTo("groupIndex", targetGroupIndex).get().await()
            if (targetGroupMembers.size() >= maxGroupSize && targetGroupMembers.documents.none { it.id == userId }) {
                throw Exception("El Grupo ${targetGroupIndex + 1} está lleno (${targetGroupMembers.size()}/$maxGroupSize).")
            }

            participantsRef.document(userId).update("groupIndex", targetGroupIndex).await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }


    suspend fun getSession(code: String): Result<Session> {
        return try {
            // toObject gives null for a missing document, which is turned into a "not found" error
            // rather than an exception.
            val session = sessionsRef.document(code).get().await().toObject(Session::class.java)
            if (session != null) Result.Success(session) else Result.Error(Exception("Sesión no encontrada"))
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /**
     * Removes only the participant document; group documents are untouched. Errors are printed,
     * not returned, so the caller cannot tell whether the delete happened.
     */
    suspend fun leaveSession(code: String, userId: String) {
        try {
            sessionsRef.document(code).collection("participants").document(userId).delete().await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Firestore does not remove subcollections when their parent is deleted, so participants and
     * groups are cleared in separate passes. An exception stops the remaining deletions.
     */
    suspend fun deleteSession(code: String) {
        try {
            // Borrar documento principal
            sessionsRef.document(code).delete().await()
            
            // Limpiar participantes
            val participants = sessionsRef.document(code).collection("participants").get().await()
            // Each delete is awaited before the next one starts.
            participants.documents.forEach { it.reference.delete().await() }
            
            // Limpiar grupos
            val groups = sessionsRef.document(code).collection("groups").get().await()
            groups.documents.forEach { it.reference.delete().await() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The same delete as leaveSession, but any failure is thrown to the caller.
     */
    suspend fun kickParticipant(code: String, participantId: String) {
        sessionsRef.document(code).collection("participants").document(participantId).delete().await()
    }

    suspend fun startGame(code: String) {
        // Only the status field changes, and listeners from getSessionFlow receive the new value.
        // Failures are thrown to the caller, as in finishGame.
        sessionsRef.document(code).update("status", SessionStatus.PLAYING).await()
    }

    suspend fun finishGame(code: String) {
        sessionsRef.document(code).update("status", SessionStatus.FINISHED).await()
    }

    /**
     * The general form of startGame and finishGame, except that errors are printed instead of
     * thrown.
     */
    suspend fun updateSessionStatus(code: String, status: SessionStatus) {
        try {
            sessionsRef.document(code).update("status", status).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Escuchar cambios en tiempo real del estado global
    fun getSessionFlow(code: String): Flow<Session?> = callbackFlow {
        val listener = sessionsRef.document(code).addSnapshotListener { snapshot, error ->
            // A listener error sends nothing, so it is not taken for a closed session.
            if (error != null) return@addSnapshotListener
            val session = snapshot?.toObject(Session::class.java)
            // A missing document yields null, and null is sent as is.
            trySend(session)
        }
        // awaitClose keeps the flow open until the collector cancels, then detaches the listener
        // so it stops firing.
        awaitClose { listener.remove() }
    }

    // Escuchar cambios en los participantes
    fun getParticipantsFlow(code: String): Flow<List<Participant>> = callbackFlow {
        val listener = sessionsRef.document(code).collection("participants")
            .addSnapshotListener { snapshot, error ->
                // A listener error keeps the last list instead of emptying the room.
                if (error != null) return@addSnapshotListener
                // A null snapshot falls back to an empty list.
                val list = snapshot?.toObjects(Participant::class.java) ?: emptyList()
                trySend(list)
            }
        awaitClose { listener.remove() }
    }

    /**
     * Picks each of the six characters independently from 26 letters and 10 digits, giving 36^6 =
     * 2,176,782,336 possible codes.
     */
    private fun generateUniqueCode(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return (1..6).map { chars.random() }.joinToString("")
    }

    /**
     * Score is set to the given value, not added to, and finished is set in the same write.
     */
    suspend fun updateParticipantScore(code: String, uid: String, score: Int) {
        try {
            sessionsRef.document(code).collection("participants").document(uid)
                .update(mapOf("score" to score, "finished" to true)).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Records the latest absolute score and question index, and leaves finished as it is.
     */
    suspend fun updateParticipantProgress(code: String, uid: String, score: Int, questionIndex: Int) {
        try {
            sessionsRef.document(code).collection("participants").document(uid)
                .update(mapOf("score" to score, "currentQuestionIndex" to questionIndex)).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun markParticipantAsFinished(code: String, uid: String) {
        try {
            sessionsRef.document(code).collection("participants").document(uid)
                .update("finished", true).await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    // --- Sincronización Grupal ---

    suspend fun updateGroupProgress(code: String, groupIndex: Int, nextIndex: Int, addScore: Int, isFinished: Boolean, addCorrect: Boolean) {
        // Group documents are keyed by the group index as a string, so group 0 is document "0".
        val groupRef = sessionsRef.document(code).collection("groups").document(groupIndex.toString())
        // The read and the write share one transaction, so Firestore retries when two players
        // update the same group at once instead of losing one addition.
        db.runTransaction { transaction ->
            val snapshot = transaction.get(groupRef)
            // A missing document or field counts as 0.
            val currentScore = snapshot.getLong("score")?.toInt() ?: 0
            val currentCorrect = snapshot.getLong("correctCount")?.toInt() ?: 0
            
            // Example: stored score 10 and correctCount 3, with addScore 5 and addCorrect true,
            // give score 15 and correctCount 4. currentProblemIndex is set to nextIndex, not
            // incremented.
            transaction.set(groupRef, GroupState(
                groupIndex = groupIndex,
                currentProblemIndex = nextIndex,
                score = currentScore + addScore,
                correctCount = currentCorrect + (if(addCorrect) 1 else 0),
                finished = isFinished
            ), SetOptions.merge())
        }.await()
    }

    /**
     * This uses the same transaction as the overload above and keeps the stored correctCount.
     */
    suspend fun updateGroupProgress(code: String, groupIndex: Int, nextIndex: Int, addScore: Int, isFinished: Boolean) {
        val groupRef = sessionsRef.document(code).collection("groups").document(groupIndex.toString())
        db.runTransaction { transaction ->
            val snapshot = transaction.get(groupRef)
            val currentScore = snapshot.getLong("score")?.toInt() ?: 0
            
            // The whole GroupState object is written, so passing the stored correctCount back
            // keeps it from being replaced.
            transaction.set(groupRef, GroupState(
                groupIndex = groupIndex,
                currentProblemIndex = nextIndex,
                score = currentScore + addScore,
                finished = isFinished,
                correctCount = snapshot.getLong("correctCount")?.toInt() ?: 0
            ), SetOptions.merge())
        }.await()
    }

    /**
     * Errors are ignored through the unused parameter. A missing document or a null snapshot sends
     * a fresh state at problem 0, and a document that does not map to GroupState sends nothing.
     */
    fun getGroupStateFlow(code: String, groupIndex: Int): Flow<GroupState> = callbackFlow {
        val listener = sessionsRef.document(code).collection("groups").document(groupIndex.toString())
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null && snapshot.exists()) {
                    val state = snapshot.toObject(GroupState::class.java)
                    if (state != null) {
                        trySend(state)
                    }
                } else {
                    // Sin documento todavía: estado inicial del grupo
                    trySend(GroupState(groupIndex = groupIndex, currentProblemIndex = 0))
                }
            }
        // The listener is removed when the collector cancels, as in the other flows.
        awaitClose { listener.remove() }
    }
}
