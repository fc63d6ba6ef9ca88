/*
 * Stores and fetches math problems in the Firestore collection "problemas" and reads a professor's
 * full name from "usuarios". The game-mode queries filter on topic or course plus creator, drop
 * IMAGE problems, shuffle, and cut the list to a requested count. Creating and editing a problem
 * both turn a picked image URI into a downsampled, JPEG-compressed Base64 string on the IO
 * dispatcher and check its length. Creation then adds a whole ProblemModel, while editing updates
 * a field map. Every public method is a suspend function that catches exceptions and returns
 * Result.Error instead of throwing.
 */
package com.obberex.mathapp.data.repository

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.ProblemFormState
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.data.model.ProblemType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.InputStream

class ProblemRepository {

    /**
     * One Firestore instance is shared by every method. problemasRef names the same "problemas"
     * collection that other methods reach again through db.collection.
     */
    private val db = FirebaseFirestore.getInstance()
    private val problemasRef = db.collection("problemas")

    suspend fun getScapeRoomProblems(topicName: String, creatorId: String, count: Int = 15): Result<List<ProblemModel>> {
        return try {
            // Both equality filters must match, so only this creator's problems under the topic
            // come back. The count cap is applied on the client after the whole match is fetched.
            val snapshot = problemasRef.whereEqualTo("tema", topicName).whereEqualTo("idCreador", creatorId).get().await()
            val problems = snapshot.toObjects(ProblemModel::class.java)
            // Compares against the enum name string, because tipo is stored as ProblemType.name.
            val filteredProblems = problems.filter { it.tipo != "IMAGE" }
            // take returns the whole list when fewer than count remain: 9 non-image problems with
            // count 15 give all 9, shuffled. A negative count makes take throw, which ends in
            // Result.Error.
            Result.Success(filteredProblems.shuffled().take(count))
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun getChaosModeProblems(courseName: String, creatorId: String, count: Int = 15): Result<List<ProblemModel>> {
        return try {
            val snapshot = problemasRef.whereEqualTo("curso", courseName).whereEqualTo("idCreador", creatorId).get().await()
            val problems = snapshot.toObjects(ProblemModel::class.java)
            val filteredProblems = problems.filter { it.tipo != "IMAGE" }
            Result.Success(filteredProblems.shuffled().take(count))
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun getProblemsByTopic(topicName: String, limit: Long = 15): Result<List<ProblemModel>> {
        return try {
            // Here Firestore applies the limit before shuffling, so only the first limit documents
            // it returns are reordered. No creator or IMAGE filter is applied.
            val snapshot = problemasRef.whereEqualTo("tema", topicName).limit(limit).get().await()
            val problems = snapshot.toObjects(ProblemModel::class.java)
            Result.Success(problems.shuffled())
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun getAllProblems(): Result<List<ProblemModel>> {
        return try {
            val snapshot = db.collection("problemas").get().await()
            val listaProblemas = snapshot.toObjects(ProblemModel::class.java)
            Result.Success(listaProblemas)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun getProblemById(problemId: String): Result<ProblemModel> {
        return try {
            val snapshot = db.collection("problemas").document(problemId).get().await()
            // toObject yields null for a missing document, which becomes an error rather than a
            // null success.
            val problema = snapshot.toObject(ProblemModel::class.java)
            if (problema != null) {
                Result.Success(problema)
            } else {
                Result.Error(Exception("Problema no encontrado"))
            }
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun registerProblem(formState: ProblemFormState, creatorUid: String, contentResolver: ContentResolver): Result<String> {
        return try {
            // Reading, decoding and compressing the image block, so they run on the IO dispatcher
            // while the Firestore calls stay on the caller's context.
            val imageBase64 = withContext(Dispatchers.IO) {
                // A clone without a new URI keeps the image it was copied with.
                formState.descriptiveImageUri?.let { convertUriToBase64(contentResolver, it) } ?: formState.existingImageBase64
            }
            // The limit applies to Base64 text, which is about 4/3 the size of the JPEG plus line
            // breaks from Base64.DEFAULT. The compression loop keeps the JPEG at 660,000 bytes or
            // less, which stays under these 900,000 characters and Firestore's 1 MiB limit.
            if (imageBase64.length > 900_000) throw Exception("La imagen descriptiva es demasiado grande.")

            val docData = mapStateToFirestoreDoc(formState, imageBase64, creatorUid)
            val documentReference = db.collection("problemas").add(docData).await()
            // The document id is only known after add returns, so a second write copies it into
            // "id" over the empty placeholder. If this write fails, the document already exists
            // without its id, and the method still returns Result.Error.
            db.collection("problemas").document(documentReference.id).update("id", documentReference.id).await()
            Result.Success(documentReference.id)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun updateProblem(problemId: String, formState: ProblemFormState, contentResolver: ContentResolver): Result<Unit> {
        return try {
            val imageBase64 = withContext(Dispatchers.IO) {
                // As in registration, a newly picked URI wins. Otherwise the stored Base64 is
                // written back unchanged.
                if (formState.descriptiveImageUri != null) convertUriToBase64(contentResolver, formState.descriptiveImageUri)
                else formState.existingImageBase64
            }
            if (imageBase64.length > 900_000) throw Exception("La imagen es demasiado grande.")

            val docData = mapStateToMap(formState, imageBase64)
            db.collection("problemas").document(problemId).update(docData).await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun deleteProblem(problemId: String): Result<Unit> {
        return try {
            db.collection("problemas").document(problemId).delete().await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    suspend fun getProfessorName(userId: String): Result<String> {
        return try {
            val snapshot = db.collection("usuarios").document(userId).get().await()
            // A missing document and a missing "fullName" field both give null and become the same
            // error.
            val name = snapshot.getString("fullName")
            if (name != null) Result.Success(name) else Result.Error(Exception("Profesor no encontrado o sin nombre"))
        } catch (e: Exception) {
            Result.Error(e)
        }
    }

    // --- Funciones privadas ---
    private fun convertUriToBase64(contentResolver: ContentResolver, uriString: String): String {
        val uri = Uri.parse(uriString)
        var inputStream: InputStream? = null
        try {
            inputStream = contentResolver.openInputStream(uri)
            // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
            // allocates no pixels. It consumes the stream, so the stream is closed and the URI
            // reopened for the real decode.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream?.close()

            // The same options, now holding the measured size, pick a power-of-two reduction
            // toward 800 by 800.
            options.inSampleSize = calculateInSampleSize(options, 800, 800)
            options.inJustDecodeBounds = false

            inputStream = contentResolver.openInputStream(uri)
            // decodeStream returns null for data that is not a decodable image, and that is turned
            // into an exception here.
            val bitmap = BitmapFactory.decodeStream(inputStream, null, options) ?: throw Exception("No se pudo decodificar el bitmap")

            val byteArrayOutputStream = ByteArrayOutputStream()
            var quality = 95
            // Re-encodes from scratch on each pass because reset() discards the previous attempt.
            // The qualities tried are 95, 85, 75, 65, 55, 45 and 35; the loop stops when quality
            // drops to 25. 660,000 bytes become at most about 892,000 Base64 characters with line
            // breaks, so a JPEG that passes here also passes the 900,000-character check.
            do {
                byteArrayOutputStream.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
                quality -= 10
            } while (byteArrayOutputStream.size() > 660_000 && quality > 30)

            if (byteArrayOutputStream.size() > 660_000) throw Exception("La imagen es demasiado grande (incluso al 30% de calidad).")

            val imageBytes = byteArrayOutputStream.toByteArray()
            return Base64.encodeToString(imageBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            // Prints the trace and rethrows the same exception, so the caller's catch wraps it in
            // Result.Error. finally still closes whichever stream is open.
            e.printStackTrace()
            throw e
        } finally {
            inputStream?.close()
        }
    }

    /**
     * Doubles the divisor while both halved sides divided by it stay at or above the request, so
     * sampling never takes a side below it. For 4000 by 3000, the halves are 2000 and 1500:
     * divisor 2 passes, then 750 fails, giving 2 and a decode near 2000 by 1500. For 1000 by 900,
     * the halves 500 and 450 fail at once, so the result stays 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val rawHeight = options.outHeight
        val rawWidth = options.outWidth
        var inSampleSize = 1
        if (rawHeight > reqHeight || rawWidth > reqWidth) {
            val halfHeight: Int = rawHeight / 2
            val halfWidth: Int = rawWidth / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Builds the full model for creation. Fields that don't belong to the chosen type get an empty
     * value or -1.
     */
    private fun mapStateToFirestoreDoc(state: ProblemFormState, imageBase64: String, creatorUid: String): ProblemModel {
        val solucionRespuesta: String = when (state.type) {
            ProblemType.INPUT -> state.expectedAnswer
            ProblemType.TEST -> ""
            ProblemType.IMAGE -> ""
        }
        val solucionTest: Int = when (state.type) {
            ProblemType.INPUT -> -1
            // indexOfFirst gives -1 when no option is marked correct, the same value non-TEST
            // types use. When several options are marked, the first one wins.
            ProblemType.TEST -> state.testOptions.indexOfFirst { it.isCorrect }
            ProblemType.IMAGE -> -1
        }
        val opciones: List<String> = when (state.type) {
            ProblemType.TEST -> state.testOptions.map { it.text }
            else -> emptyList()
        }
        return ProblemModel(
            id = "",
            idCreador = creatorUid,
            titulo = state.title,
            enunciado = state.description,
            tipo = state.type.name,
            curso = state.course.name,
            tema = state.topic.name,
            imagenDescriptiva = imageBase64,
            imagenSolucion = "",
            solucionRespuesta = solucionRespuesta,
            opciones = opciones,
            solucionTest = solucionTest
        )
    }

    /**
     * Builds a partial-update map rather than a ProblemModel, leaving out id and idCreador so the
     * stored values stay.
     */
    private fun mapStateToMap(state: ProblemFormState, imageBase64: String): MutableMap<String, Any> {
        val problemData = mutableMapOf<String, Any>()
        problemData["titulo"] = state.title
        problemData["enunciado"] = state.description
        problemData["tipo"] = state.type.name
        problemData["curso"] = state.course.name
        problemData["tema"] = state.topic.name
        problemData["imagenDescriptiva"] = imageBase64

        // Every branch writes all three answer fields, so changing type clears stale data. For
        // example, switching TEST to INPUT resets opciones to an empty list and solucionTest to
        // -1.
        when (state.type) {
            ProblemType.INPUT -> {
                problemData["solucionRespuesta"] = state.expectedAnswer
                problemData["opciones"] = emptyList<String>()
                problemData["solucionTest"] = -1
            }
            ProblemType.TEST -> {
                problemData["solucionRespuesta"] = ""
                problemData["opciones"] = state.testOptions.map { it.text }
                val correctIndex = state.testOptions.indexOfFirst { it.isCorrect }
                problemData["solucionTest"] = correctIndex
            }
            ProblemType.IMAGE -> {
                problemData["solucionRespuesta"] = ""
                problemData["opciones"] = emptyList<String>()
                problemData["solucionTest"] = -1
            }
        }
        return problemData
    }
}
