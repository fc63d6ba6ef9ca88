/*
 * Reads and writes per-user data in Firestore under the "usuarios" collection: subcollections for
 * test history, scape room history, a teacher's students and teacher session reports, plus an
 * aggregated "estadisticas" map on each user document. The two game-saving methods run a
 * transaction that reads the current stats, adds the new result and writes both the history entry
 * and the merged stats, so the history and the totals change together. Read methods query a
 * subcollection, set each item's id from its document ID and return the outcome as Result.Success
 * or Result.Error. Each suspend method catches any Exception and returns it as Result.Error rather
 * than throwing it. FirebaseAuth is used only to read the current uid and to sign out.
 */
package com.obberex.mathapp.data.repository

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.obberex.mathapp.data.model.Alumno
import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.data.model.TopicStats
import com.obberex.mathapp.data.model.UserStats
import kotlinx.coroutines.tasks.await

class UserRepository {
    /**
     * Both handles come from the default Firebase app, so every instance of this repository talks
     * to the same database and auth session.
     */
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Null when nobody is signed in, and again after cierreSesion.
     */
    fun getUserId(): String? = auth.currentUser?.uid

    /**
     * The history document ID is taken from item.id, so the caller decides where the entry is
     * stored.
     */
    suspend fun saveGameResult(userId: String, item: TestHistoryItem): Result<Unit> {
        return try {
            val userRef = db.collection("usuarios").document(userId)
            val historyRef = userRef.collection("historial_tests").document(item.id)

            // Firestore may rerun this block if the user document changes before commit, so the
            // stats are always recomputed from a fresh read, and the read has to come before both
            // writes.
            db.runTransaction { transaction ->
                val userDoc = transaction.get(userRef)
                // A user document that does not exist gives null here, so the first saved game
                // starts from an empty UserStats.
                val wrapper = userDoc.toObject(UserWrapper::class.java)
                val currentStats = wrapper?.estadisticas ?: UserStats()

                val newTotalGames = currentStats.totalPartidas + 1
                val newGlobalAciertos = currentStats.globalAciertos + item.aciertos
                val newGlobalTotal = currentStats.globalTotalPreguntas + item.totalPreguntas

                // The copy keeps currentStats unchanged; e.g. a topic holding 3 correct of 5 plus
                // a result of 2 of 4 becomes 5 of 9.
                val newTemaStats = currentStats.porTemas.toMutableMap()
                item.resultadosPorTema.forEach { res ->
                    val existing = newTemaStats[res.tema] ?: TopicStats()
                    newTemaStats[res.tema] = existing.copy(
                        aciertos = existing.aciertos + res.aciertos,
                        totalPreguntas = existing.totalPreguntas + res.total
                    )
                }

                // Arguments are positional: total games, global correct answers, global questions,
                // per-topic map.
                val newStats = UserStats(newTotalGames, newGlobalAciertos, newGlobalTotal, newTemaStats)

                transaction.set(historyRef, item)
                // Merge only replaces the "estadisticas" field and leaves the other fields on the
                // user document untouched.
                transaction.set(userRef, mapOf("estadisticas" to newStats), SetOptions.merge())
            }.await()
            Result.Success(Unit)
        } catch (e: Exception) { Result.Error(e) }
    }

    suspend fun saveScapeRoomResult(userId: String, item: ScapeRoomHistoryItem): Result<Unit> {
        return try {
            val userRef = db.collection("usuarios").document(userId)
            val historyRef = userRef.collection("historial_scape_rooms").document()

            db.runTransaction { transaction ->
                val userDoc = transaction.get(userRef)
                val wrapper = userDoc.toObject(UserWrapper::class.java)
                val currentStats = wrapper?.estadisticas ?: UserStats()

                // Each correct answer counts as one point and each failure adds to the total only;
                // 7 correct and 3 failed give 7 of 10.
                val puntosGanados = item.aciertos
                val puntosTotales = puntosGanados + item.fallos

                val newTotalGames = currentStats.totalPartidas + 1
                val newGlobalAciertos = currentStats.globalAciertos + puntosGanados
                val newGlobalTotal = currentStats.globalTotalPreguntas + puntosTotales

                val newTemaStats = currentStats.porTemas.toMutableMap()

                // Chaos games are identified only by this prefix on temaJugado and spread their
                // counts over the topics they contain.
                if (item.temaJugado.startsWith("Modo Caos:")) {
                    // Si es Caos, repartimos las estadísticas por cada materia implicada
                    val todosLosTemas = (item.aciertosPorTema.keys + item.fallosPorTema.keys)
                    todosLosTemas.forEach { tema ->
                        val acTema = item.aciertosPorTema[tema] ?: 0
                        val fallTema = item.fallosPorTema[tema] ?: 0
                        val totTema = acTema + fallTema

                        // Topics whose correct and failed counts add up to 0 are skipped, so they
                        // never get a stats entry.
                        if (totTema > 0) {
                            val existing = newTemaStats[tema] ?: TopicStats()
                            newTemaStats[tema] = existing.copy(
                                aciertos = existing.aciertos + acTema,
                                totalPreguntas = existing.totalPreguntas + totTema
                            )
                        }
                    }
                } else {
                    // Si es un tema normal
                    val tema = item.temaJugado
                    val existing = newTemaStats[tema] ?: TopicStats()
                    newTemaStats[tema] = existing.copy(
                        aciertos = existing.aciertos + puntosGanados,
                        totalPreguntas = existing.totalPreguntas + puntosTotales
                    )
                }

                val newStats = UserStats(newTotalGames, newGlobalAciertos, newGlobalTotal, newTemaStats)

                transaction.set(historyRef, item)
                transaction.set(userRef, mapOf("estadisticas" to newStats), SetOptions.merge())
            }.await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /**
     * Results are newest first by fechaTimestamp and capped at limit; Firestore leaves out
     * documents that lack the ordered field.
     */
    suspend fun getScapeRoomHistory(userId: String, limit: Long): Result<List<ScapeRoomHistoryItem>> {
        return try {
            val querySnapshot = db.collection("usuarios").document(userId)
                .collection("historial_scape_rooms")
                .orderBy("fechaTimestamp", com.google.firebase.firestore.Query.Direction.DESCENDING)
                .limit(limit)
                .get()
                .await()

            // The stored id field is replaced with the document's own ID so the detail lookups can
            // find the entry again.
            val items = querySnapshot.documents.mapNotNull { doc ->
                doc.toObject(ScapeRoomHistoryItem::class.java)?.copy(id = doc.id)
            }
            Result.Success(items)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    // Obtener el historial de tests de la subcolección, ordenado por fecha descendente
    suspend fun getTestHistory(userId: String, limit: Int = 15): Result<List<TestHistoryItem>> {
        // No server-side ordering is used here; all entries are fetched and sorted in memory by
        // their fecha string.
        return try {
            val querySnapshot = db.collection("usuarios").document(userId)
                .collection("historial_tests")
                .get()
                .await()

            val unsortedItems = querySnapshot.documents.mapNotNull { doc ->
                doc.toObject(TestHistoryItem::class.java)?.copy(id = doc.id)
            }

            // Lenient parsing accepts out-of-range parts by rolling them over instead of failing.
            val inputFormat = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).apply { isLenient = true }
            val sortedItems = unsortedItems.sortedByDescending {
                // A fecha that fails to parse maps to 0, which sorts it after every parsed entry.
                try { inputFormat.parse(it.fecha)?.time ?: 0L } catch (_: Exception) { 0L }
            }

            // With 4 entries and limit 15 this yields 4; a negative limit makes take throw, which
            // ends up as Result.Error.
            val safeLimit = if (limit > sortedItems.size) sortedItems.size else limit
            val finalItems = sortedItems.take(safeLimit)

            Result.Success(finalItems)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    /**
     * The default value lets Firestore build the wrapper without a constructor argument; only the
     * "estadisticas" field of the user document is read into it.
     */
    private data class UserWrapper(val estadisticas: UserStats = UserStats())

    /**
     * A missing user document returns empty stats rather than an error.
     */
    suspend fun getUserStats(userId: String): Result<UserStats> {
        return try {
            val userDoc = db.collection("usuarios").document(userId).get().await()
            val wrapper = userDoc.toObject(UserWrapper::class.java)
            Result.Success(wrapper?.estadisticas ?: UserStats())
        } catch (e: Exception) { Result.Error(e) }
    }

    /**
     * Same query as getScapeRoomHistory without the cap, so every entry is loaded.
     */
    suspend fun getAllScapeRoomHistory(userId: String): Result<List<ScapeRoomHistoryItem>> {
        return try {
            val querySnapshot = db.collection("usuarios").document(userId)
                .collection("historial_scape_rooms")
                .orderBy("fechaTimestamp", com.google.firebase.firestore.Query.Direction.DESCENDING)
                .get()
                .await()

            val items = querySnapshot.documents.mapNotNull { doc ->
                doc.toObject(ScapeRoomHistoryItem::class.java)?.copy(id = doc.id)
            }
            Result.Success(items)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun getAllTestHistory(userId: String): Result<List<TestHistoryItem>> {
        return try {
            val querySnapshot = db.collection("usuarios").document(userId)
                .collection("historial_tests")
                .get()
                .await()
            val unsortedItems = querySnapshot.documents.mapNotNull { doc->
                doc.toObject(TestHistoryItem::class.java)?.copy(id = doc.id)
            }
            // This format is not made lenient, so the sort order here can differ from
            // getTestHistory for malformed dates.
            val inputFormat = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
            val sortedItems = unsortedItems.sortedByDescending { item ->
                try { inputFormat.parse(item.fecha) } catch (_: Exception) { java.util.Date(0) }
            }

            Result.Success(sortedItems)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun getTestDetails(userId: String, testId: String): Result<TestHistoryItem> {
        return try {
            val doc = db.collection("usuarios").document(userId)
                .collection("historial_tests").document(testId)
                .get()
                .await()

            // toObject returns null for a document that does not exist, which becomes the
            // not-found error carrying the requested ID.
            val item = doc.toObject(TestHistoryItem::class.java)?.copy(id = doc.id)
            if (item != null) {
                Result.Success(item)
            } else {
                Result.Error(Exception("Test no encontrado (ID: $testId)"))
            }
        } catch (e: Exception) { Result.Error(e) }
    }

    suspend fun getScapeDetails(userId: String, scapeId: String): Result<ScapeRoomHistoryItem> {
        return try {
            val doc = db.collection("usuarios").document(userId)
                .collection("historial_scape_rooms").document(scapeId)
                .get().await()

            // Same lookup as getTestDetails, against the scape room subcollection.
            val item = doc.toObject(ScapeRoomHistoryItem::class.java)?.copy(id = doc.id)
            if (item != null) {
                Result.Success(item)
            } else {
                Result.Error(Exception("Registro de Scape Room no encontrado (ID: $scapeId)"))
            }
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    fun cierreSesion(){
        // After this, getUserId returns null until someone signs in again.
        auth.signOut()
    }

    /**
     * Students are read from the teacher's own "students" subcollection in ascending name order; a
     * null limit loads all of them.
     */
    suspend fun getStudentsForTeacher(teacherId: String, limit: Long? = null): Result<List<Alumno>> {
        return try {
            val query = db.collection("usuarios")
                .document(teacherId)
                .collection("students")
                .orderBy("name", com.google.firebase.firestore.Query.Direction.ASCENDING)

            val finalQuery = if (limit != null) {
                query.limit(limit)
            } else {
                query
            }

            val snapshot = finalQuery
                .get()
                .await()

            // A missing name gets the placeholder text.
            val students = snapshot.documents.map { doc ->
                Alumno(
                    id = doc.id,
                    nombre = doc.getString("name") ?: "Alumno Desconocido",
                    photoUrl = doc.getString("photoUrl")
                )
            }
            Result.Success(students)
        } catch (e: Exception) {
            // The original exception is kept as the cause while the message gets a readable
            // prefix.
            Result.Error(Exception("Error al obtener la lista de alumnos: ${e.message}", e))
        }
    }

    // Guardar el reporte de sesión de Multijugador para el Docente
    suspend fun saveTeacherSessionReport(
        profesorId: String,
        sessionId: String,
        testTitulo: String,
        fecha: String,
        participantes: List<com.obberex.mathapp.data.model.Participant>,
        isGroupMode: Boolean
    ): Result<Unit> {
        // The report document ID is sessionId, and set without merge replaces any earlier report
        // saved for that session.
        return try {
            val docRef = db.collection("usuarios").document(profesorId)
                .collection("historial_sesiones_profesor").document(sessionId)

            val resultadosAlumnos = participantes.map { p ->
                val nombreGrupo = if (p.groupIndex >= 0) "Grupo ${p.groupIndex + 1}" else "Individual"
                com.obberex.mathapp.data.model.StudentResult(p.uid, p.name, p.score, nombreGrupo)
            }

            // The guard returns 0 for an empty session because the average of an empty list would
            // be NaN; scores 8, 6 and 7 give 7.0.
            val mediaClase = if (resultadosAlumnos.isNotEmpty()) {
                resultadosAlumnos.map { it.puntuacion }.average().toFloat()
            } else 0f

            // timestamp is taken from the device clock and is the field getTeacherSessionHistory
            // orders by.
            val reporte = com.obberex.mathapp.data.model.TeacherSessionReport(
                sessionId = sessionId,
                testTitulo = testTitulo,
                fecha = fecha,
                timestamp = System.currentTimeMillis(),
                totalParticipantes = resultadosAlumnos.size,
                resultadosAlumnos = resultadosAlumnos,
                mediaPuntuacion = mediaClase,
                groupMode = isGroupMode
            )

            docRef.set(reporte).await()
            Result.Success(Unit)
        } catch (e: Exception) { Result.Error(e) }
    }

    // Obtener el historial de sesiones del profesor
    suspend fun getTeacherSessionHistory(userId: String, limit: Long? = null): Result<List<com.obberex.mathapp.data.model.TeacherSessionReport>> {
        return try {
            val baseQuery = db.collection("usuarios").document(userId)
                .collection("historial_sesiones_profesor")
                .orderBy("timestamp", com.google.firebase.firestore.Query.Direction.DESCENDING)

            // A null limit fetches every report, newest first.
            val finalQuery = if (limit != null) baseQuery.limit(limit) else baseQuery
            val snapshot = finalQuery.get().await()

            // No id is copied here, so each report identifies itself only through its stored
            // sessionId.
            val historial = snapshot.documents.mapNotNull { it.toObject(com.obberex.mathapp.data.model.TeacherSessionReport::class.java) }
            Result.Success(historial)
        } catch (e: Exception) { Result.Error(e) }
    }

    // Buscar nombres de múltiples UIDs
    suspend fun getStudentsNamesByIds(ids: List<String>): Result<Map<String, String>> {
        // An empty list returns at once without touching Firestore.
        if (ids.isEmpty()) return Result.Success(emptyMap())
        val namesMap = mutableMapOf<String, String>()

        return try {
            // Se consultan los IDs distintos en bloques de 10 con 'whereIn'.
            val chunks = ids.distinct().chunked(10)

            // Each block of at most 10 distinct IDs is one whereIn query, so 25 distinct IDs make
            // 3 queries of 10, 10 and 5.
            for (chunk in chunks) {
                val snapshot = db.collection("usuarios")
                    .whereIn(com.google.firebase.firestore.FieldPath.documentId(), chunk)
                    .get()
                    .await()

                // IDs without a user document are absent from the map, and a document without
                // fullName gets the placeholder.
                snapshot.documents.forEach { doc ->
                    namesMap[doc.id] = doc.getString("fullName") ?: "Alumno Desconocido"
                }
            }
            // If any block fails, the catch returns Result.Error and the names gathered so far are
            // dropped.
            Result.Success(namesMap)
        } catch (e: Exception) { Result.Error(e) }
    }
}
