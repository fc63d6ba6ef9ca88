/*
 * Stores and reads a teacher's sent messages in Firestore and creates one-day invitation codes.
 * Every method first reads the signed-in user's uid from FirebaseAuth and returns Result.Error
 * when none is signed in. Firestore calls are awaited inside try blocks, so failures come back as
 * Result.Error instead of being thrown.
 */
package com.obberex.mathapp.data.repository

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.obberex.mathapp.data.model.InvitacionProfesor
import com.obberex.mathapp.data.model.SentMessage
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.tasks.await

class TeacherRepository {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    suspend fun sendMessage(title: String, content: String, recipientUids: List<String>): Result<Unit> {
        val teacherId = auth.currentUser?.uid
            ?: return Result.Error(Exception("No user logged in"))
        // An empty recipient list is rejected before any write, so no message document is created.
        if (recipientUids.isEmpty()) return Result.Error(Exception("No hay destinatarios"))
        return try {
            val data = hashMapOf(
                "teacherId" to teacherId,
                "recipientIds" to recipientUids,
                "title" to title,
                "content" to content,
                "timestamp" to System.currentTimeMillis()
            )
            // add lets Firestore generate the document id, which the history later returns as
            // messageId.
            db.collection("messages_sent").add(data).await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun getSentMessagesHistory(): Result<List<SentMessage>> {
        val teacherId = auth.currentUser?.uid
            ?: return Result.Error(Exception("No user logged in"))
        return try {
            // Filters to the current teacher and sorts newest first; whereEqualTo plus orderBy on
            // another field can require a Firestore composite index.
            val snapshot = db.collection("messages_sent")
                .whereEqualTo("teacherId", teacherId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .get()
                .await()
            // Missing fields fall back to empty strings, 0L or an empty list rather than failing
            // the read.
            val messages = snapshot.documents.map { doc ->
                SentMessage(
                    messageId = doc.id,
                    title = doc.getString("title") ?: "",
                    content = doc.getString("content") ?: "",
                    timestamp = doc.getLong("timestamp") ?: 0L,
                    recipientIds = (doc.get("recipientIds") as? List<String>) ?: emptyList()
                )
            }
            Result.Success(messages)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun createTeacherInvitation(): Result<String> {
        val profesorUid = auth.currentUser?.uid
            ?: return Result.Error(Exception("No user logged in"))
        // The alphabet omits I, O, 0 and 1; 32 symbols over 6 positions give 32^6 = 1,073,741,824
        // possible codes.
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        // The code grants access, so it is drawn from a cryptographically secure source
        val random = SecureRandom().asKotlinRandom()
        val codigo = (1..6).map { chars.random(random) }.joinToString("")
        val ahora = System.currentTimeMillis()
        // 24*60*60*1000 = 86,400,000 ms, one day after creation.
        val UNA_DIA_MS = 24 * 60 * 60 * 1000L
        val invitacion = InvitacionProfesor(
            code = codigo,
            creatorId = profesorUid,
            expirationTimestamp = ahora + UNA_DIA_MS,
            isUsed = false
        )
        return try {
            // The code is the document id, so set replaces any existing invitation with the same
            // code.
            db.collection("invitaciones").document(codigo).set(invitacion).await()
            Result.Success(codigo)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }
}
