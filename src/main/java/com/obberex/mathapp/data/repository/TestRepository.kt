package com.obberex.mathapp.data.repository

import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.Test
import com.obberex.mathapp.data.model.TestProblemModel
import kotlinx.coroutines.tasks.await

// Repositorio para hacer la conexion de la base de datos (Lógica Backend)
class TestRepository {
  private val db = FirebaseFirestore.getInstance()
  private val testsRef = db.collection("tests")

  suspend fun getAllTests(): Result<List<Test>> {
    return try {
      val snapshot = testsRef.get().await()
      val tests = snapshot.toObjects(Test::class.java)
      Result.Success(tests)
    } catch (e: Exception) {
      Result.Error(e)
    }
  }

  suspend fun createTest(test: Test): Result<Unit> {
    return try {
      // .set(test) guarda el objeto completo usando el ID que viene dentro de 'test'
      testsRef.document(test.id).set(test).await()
      Result.Success(Unit)
    } catch (e: Exception) {
      Result.Error(e)
    }
  }

  suspend fun deleteTest(testId: String): Result<Unit> {
    return try {
      // Deleting an ID that has no document still reports success.
      testsRef.document(testId).delete().await()
      Result.Success(Unit)
    } catch (e: Exception) {
      Result.Error(e)
    }
  }

  suspend fun getTestById(testId: String): Result<Test> {
    return try {
      // Busca el documento específico por su ID
      val snapshot = testsRef.document(testId).get().await()
      val test = snapshot.toObject(Test::class.java)
      // A missing document gives a null object rather than an exception, so it is turned into an
      // error here.
      if (test != null) Result.Success(test) else Result.Error(Exception("Test no encontrado"))
    } catch (e: Exception) {
      Result.Error(e)
    }
  }

  suspend fun getUserName(userId: String): Result<String> {
    return try {
      val snapshot = db.collection("usuarios").document(userId).get().await()
      // Intentamos obtener 'nombre', si es null intentamos con 'fullName'
      val nombre = snapshot.getString("nombre") ?: snapshot.getString("fullName")
      if (nombre != null) Result.Success(nombre)
      else Result.Error(Exception("Usuario no encontrado o sin nombre"))
    } catch (e: Exception) {
      Result.Error(e)
    }
  }

  // CARGA LA DATA PARA EL JUEGO (Recibe solo el ID del test)
  suspend fun loadGameData(testId: String): Result<List<TestProblemModel>> {
    return try {
      // 1. Obtenemos el Test y sus datos de configuración
      val testDoc = db.collection("tests").document(testId).get().await()
      val testData =
          testDoc.toObject(Test::class.java) ?: throw Exception("Test no encontrado")

      // whereIn rejects an empty list, so a test without problems returns here before any query.
      if (testData.problemas.isEmpty()) return Result.Success(emptyList())

      // 2. Buscamos los problemas en la colección 'problemas' basándonos en los IDs del test
      val allProblems = mutableListOf<TestProblemModel>()
      // Firestore caps the values in one whereIn query, so the IDs go in groups of ten; 23 IDs
      // make three queries of 10, 10 and 3.
      val chunks = testData.problemas.chunked(10)

      // Each group comes back sorted by document ID, not in the order of problemas. IDs with no
      // document are simply missing, so the list can be shorter than the test's ID list.
      chunks.forEach { idsChunk ->
        val problemsDocs =
            db.collection("problemas")
                .whereIn(FieldPath.documentId(), idsChunk)
                .get()
                .await()

        val problems = problemsDocs.toObjects(TestProblemModel::class.java)

        // 3. Asignamos el tiempo específico configurado en 'tiemposLimite' para cada problema
        // en este test (60 por defecto)
        problems.forEach { problema ->
          val tiempoConfigurado = testData.tiemposLimite[problema.id] ?: 60L
          problema.tiempoLimite = tiempoConfigurado
        }

        allProblems.addAll(problems)
      }

      Result.Success(allProblems)
    } catch (e: Exception) {
      Result.Error(e)
    }
  }

  // FUNCIÓN PARA ACTUALIZAR UN TEST EXISTENTE
  suspend fun updateTest(test: Test): Result<Unit> {
    return try {
      // set() sobreescribe el documento con el mismo ID con los nuevos datos
      testsRef.document(test.id).set(test).await()
      Result.Success(Unit)
    } catch (e: Exception) {
      Result.Error(e)
    }
  }
}
