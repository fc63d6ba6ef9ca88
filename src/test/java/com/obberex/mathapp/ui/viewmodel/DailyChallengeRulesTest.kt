/*
 * Seeds a teacher, a linked student, a second teacher, six challenges at fixed offsets from now
 * and one pending submission, then drives the daily-challenge view models against that data. List
 * tests wait until the listener-fed uiState reaches the expected titles, because updates arrive
 * asynchronously. The other tests clear a view model through its store to check that listening
 * stops, load a detail whose challenge was deleted, and grade submissions from the teacher inbox
 * to check status writes and the student's stats counters.
 */
package com.obberex.mathapp.ui.viewmodel

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.firebase.auth.FirebaseAuth
import com.obberex.mathapp.createAccount
import com.obberex.mathapp.doc
import com.obberex.mathapp.docRef
import com.obberex.mathapp.RetosSeed
import com.obberex.mathapp.resetFirebase
import com.obberex.mathapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reglas de la lista de retos diarios (orden, ocultación, escucha), del detalle y escrituras de la corrección. */
@RunWith(RobolectricTestRunner::class)
class DailyChallengeRulesTest {
    /**
     * One day in milliseconds; the seeded offsets are multiples or fractions of it.
     */
    private val day = 86_400_000L
    /**
     * Captured once per test instance, so every seeded timestamp shares the same reference time.
     */
    private val now = System.currentTimeMillis()
    private lateinit var teacher: String
    private lateinit var student: String

    /** Reto guardado con las mismas claves que escribe la app al crearlo. */
    private fun challenge(id: String, createdBy: String, postedAgo: Long, expiresIn: Long) =
        docRef("daily_challenges/$id").set(mapOf("problemId" to "p", "title" to id, "createdBy" to createdBy,
            "timestampPosted" to now - postedAgo, "timestampExpires" to now + expiresIn,
            "isCompleted" to false, "isExpired" to false))

    private fun signIn(email: String) = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secreto1")

    private fun titles(vm: DailyChallengeViewModel) =
        (vm.uiState.value as? ChallengeListState.Success)?.challenges?.map { it.title }

    @Before
    fun seed() {
        resetFirebase()
        teacher = createAccount("profe@gmail.com", "Pablo Profesor", "PROFESOR")
        student = createAccount("ana@gmail.com", "Ana Alumna", "ALUMNO")
        createAccount("otro@gmail.com", "Otro Profesor", "PROFESOR")
        RetosSeed.link(teacher, student, "Ana Alumna")
        challenge("completado", teacher, day / 24, 2 * day)
        challenge("pendiente antiguo", teacher, 2 * day, day)
        challenge("pendiente nuevo", teacher, day / 12, day)
        challenge("caducado hace 3 días", teacher, 5 * day, -3 * day)
        challenge("caducado hace 10 días", teacher, 12 * day, -10 * day)
        // Created by the literal id otro rather than the linked teacher's uid, so it must appear
        // in neither list.
        challenge("ajeno", "otro", day / 24, day)
        // The challenge is stored with isCompleted false, yet the student sees it as completed
        // because of this submission.
        docRef("daily_challenge_submissions/s1").set(mapOf("challengeId" to "completado", "studentId" to student,
            "solutionImage" to "x", "timestamp" to now, "status" to "PENDING"))
    }

    @Test
    fun studentListShowsLinkedTeacherPendingFirstAndHidesLongExpired() {
        signIn("ana@gmail.com")
        val vm = DailyChallengeViewModel()
        // Pending challenges come first, newest post first (2 hours ago before 2 days ago), then
        // the one expired 3 days ago, then the completed one. The challenge expired 10 days ago
        // and the other teacher's are left out.
        val expected = listOf("pendiente nuevo", "pendiente antiguo", "caducado hace 3 días", "completado")
        waitUntil { titles(vm) == expected }
        val list = (vm.uiState.value as ChallengeListState.Success).challenges
        assertEquals(listOf(false, false, true, false), list.map { it.isExpired })
        assertEquals(listOf(false, false, false, true), list.map { it.isCompleted })
    }

    @Test
    fun teacherListShowsEveryOwnChallengeActiveFirst() {
        signIn("profe@gmail.com")
        val vm = DailyChallengeViewModel()
        waitUntil { titles(vm)?.size == 5 }
        // The three active challenges are ordered by newest post (1 h, 2 h, 2 days), then the
        // expired ones, 3 days before 10. completado comes first because, for the teacher, it is
        // simply the newest active one.
        assertEquals(listOf("completado", "pendiente nuevo", "pendiente antiguo", "caducado hace 3 días", "caducado hace 10 días"), titles(vm))
    }

    @Test
    fun aClearedListStopsListeningAndADeletedChallengeEndsItsDetailWithAnError() {
        signIn("ana@gmail.com")
        val store = ViewModelStore()
        // Obtained through a ViewModelProvider so that clearing the store runs the view model's
        // onCleared.
        val vm = ViewModelProvider(store, viewModelFactory { initializer { DailyChallengeViewModel() } })[DailyChallengeViewModel::class.java]
        waitUntil { titles(vm)?.size == 4 }
        store.clear()
        challenge("nuevo", teacher, 0, day)
        shadowOf(Looper.getMainLooper()).idle() // entrega los cambios pendientes
        // The challenge added after clearing is not reflected, so the list stays at four.
        assertEquals(4, titles(vm)?.size)

        // El profesor borró el reto resuelto: su detalle acaba en error, no cargando sin fin.
        docRef("daily_challenges/completado").delete()
        val detail = ChallengeDetailViewModel()
        // Takes the submission id; s1 refers to the challenge that was just deleted.
        detail.loadChallengeDetails("s1")
        waitUntil { !detail.uiState.value.isLoading }
        assertEquals("Error: El reto ya no existe", detail.uiState.value.error)
    }

    @Test
    fun inboxAndGradingWriteStatusAndCountEveryGradeAsAQuestion() {
        // Primes the student's counters at 2 of 5 so each grading step can be traced.
        docRef("usuarios/$student").update("estadisticas.globalAciertos", 2L, "estadisticas.globalTotalPreguntas", 5L)
        docRef("daily_challenge_submissions/s2").set(mapOf("challengeId" to "pendiente nuevo", "studentId" to student,
            "solutionImage" to "x", "timestamp" to now + 1, "status" to "PENDING"))
        docRef("daily_challenge_submissions/s3").set(mapOf("challengeId" to "ajeno", "studentId" to student,
            "solutionImage" to "x", "timestamp" to now, "status" to "PENDING"))
        signIn("profe@gmail.com")
        val inbox = TeacherInboxViewModel()
        waitUntil { !inbox.uiState.value.isLoading }
        // s3 belongs to the other teacher's challenge and is not listed. s1 comes before s2, whose
        // timestamp is one millisecond later.
        assertEquals(listOf("s1" to "Ana Alumna", "s2" to "Ana Alumna"), inbox.uiState.value.submissions.map { it.submissionId to it.studentName })

        val correct = CorrectChallengeViewModel()
        correct.gradeSubmission("s1", true)
        waitUntil { correct.uiState.value.isSuccess }
        assertEquals(listOf(3L, 6L), stats())
        val incorrect = CorrectChallengeViewModel()
        incorrect.gradeSubmission("s2", false)
        waitUntil { incorrect.uiState.value.isSuccess }
        assertEquals("CORRECT", doc("daily_challenge_submissions/s1").getString("status"))
        assertEquals("INCORRECT", doc("daily_challenge_submissions/s2").getString("status"))
        // A correct grade adds one to both counters (2/5 to 3/6); an incorrect one adds only a
        // question (3/7).
        assertEquals(listOf(3L, 7L), stats())

        inbox.loadPendingSubmissions()
        waitUntil { !inbox.uiState.value.isLoading }
        assertEquals(emptyList<Any>(), inbox.uiState.value.submissions)
    }

    private fun stats() = listOf("globalAciertos", "globalTotalPreguntas").map { doc("usuarios/$student").getLong("estadisticas.$it") }
}
