/*
 * Tests the joining rules and group assignment for sessions created through SessionRepository. The
 * first test joins through LobbyViewModel and reads error messages from uiState. The second joins
 * directly through the repository and reads each participant's groupIndex from the session's
 * participants subcollection.
 */
package com.obberex.mathapp.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.SessionRepository
import com.obberex.mathapp.doc
import com.obberex.mathapp.resetFirebase
import com.obberex.mathapp.signUp
import com.obberex.mathapp.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LobbyViewModelTest {
    private lateinit var repo: SessionRepository

    @Before
    fun setUp() {
        resetFirebase()
        repo = SessionRepository()
    }

    /**
     * Creates a session for test t1 and returns the join code carried in Result.Success.
     */
    private fun session(groupSize: Int, random: Boolean): String =
        (runBlocking { repo.createSession("host", "t1", "Test", groupSize, random) } as Result.Success).data

    /**
     * Waits for a non-null error, so it only detects a refusal when the previous step left error
     * null.
     */
    private fun joinError(vm: LobbyViewModel, code: String): String? {
        vm.joinSession(code)
        waitUntil { vm.uiState.value.error != null }
        return vm.uiState.value.error
    }

    @Test
    fun joinNeedsAWaitingSessionAndOneEntryPerAccount() {
        val code = session(1, false)
        signUp("ana@colegio.es")
        val vm = LobbyViewModel(SavedStateHandle())
        assertEquals("Código de sesión no válido", joinError(vm, "zzzzzz"))

        // A lowercased code still opens the lobby under the original code.
        vm.joinSession(code.lowercase())
        waitUntil { vm.uiState.value.navigateToLobbyCode == code }
        assertEquals("Ya hay un dispositivo conectado con esta cuenta en la sala.", joinError(vm, code))

        // Once the game has started, a new account is refused even though it never joined.
        runBlocking { repo.startGame(code) }
        signUp("luis@colegio.es")
        assertEquals("La sesión ya ha comenzado", joinError(LobbyViewModel(SavedStateHandle()), code))
    }

    @Test
    fun groupIndexIsZeroByJoinOrderOrManual() = runBlocking {
        fun group(code: String, uid: String) = doc("sessions/$code/participants/$uid").getLong("groupIndex")
        val solo = session(1, false)
        val random = session(2, true)
        val manual = session(3, false)
        for (uid in listOf("a", "b", "c")) {
            repo.joinSession(solo, uid, uid)
            repo.joinSession(random, uid, uid)
        }
        repo.joinSession(manual, "a", "a")

        // With group size 1 every joiner gets group 0, even without random assignment.
        assertEquals(listOf(0L, 0L), listOf(group(solo, "a"), group(solo, "c")))
        // Random assignment with size 2 fills groups by join order: a and b take group 0, and c
        // starts group 1.
        assertEquals(listOf(0L, 0L, 1L), listOf("a", "b", "c").map { group(random, it) })
        // Size 3 without random assignment leaves -1 for manual assignment, whereas size 1 above
        // got 0.
        assertEquals(-1L, group(manual, "a"))
    }
}
