/*
 * Checks that CreateTestViewModel refuses to save a draft without a non-blank title or without a
 * selected problem, and that it saves the draft otherwise. The draft lives in the shared
 * TestCreationFlowState object, which the view model reads when saveTest runs. For that reason
 * setUp clears it, and each scenario sets the title and problem ids before building a fresh view
 * model.
 */
package com.obberex.mathapp.ui.viewmodel

import com.obberex.mathapp.resetFirebase
import com.obberex.mathapp.signUp
import com.obberex.mathapp.utils.TestCreationFlowState
import com.obberex.mathapp.waitUntil
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Guardar un test exige un título y al menos un problema. */
@RunWith(RobolectricTestRunner::class)
class CreateTestViewModelTest {
    private lateinit var uid: String

    @Before
    fun setUp() {
        resetFirebase()
        TestCreationFlowState.clear()
        uid = signUp("pedro@colegio.es")
    }

    private fun tests() = FirebaseFirestore.getInstance().collection("tests").get().result.documents

    /**
     * Builds a new view model on the current draft, saves, waits for the error and asserts that
     * nothing was marked as saved.
     */
    private fun refused(): String? {
        val vm = CreateTestViewModel()
        vm.saveTest()
        waitUntil { vm.uiState.value.error != null }
        assertFalse(vm.uiState.value.saveSuccess)
        return vm.uiState.value.error
    }

    @Test
    fun saveNeedsATitleAndAtLeastOneProblem() {
        val message = "El Test debe tener un título y al menos un problema."
        // A whitespace-only title counts as missing even with a problem selected.
        TestCreationFlowState.tempTitle = "  "
        TestCreationFlowState.selectedProblemIds = listOf("p1")
        assertEquals(message, refused())

        TestCreationFlowState.tempTitle = "Repaso"
        TestCreationFlowState.selectedProblemIds = emptyList()
        assertEquals(message, refused())
        assertTrue(tests().isEmpty())
        // El borrador sigue ahí para corregirlo.
        assertEquals("Repaso", TestCreationFlowState.tempTitle)

        TestCreationFlowState.selectedProblemIds = listOf("p1")
        val vm = CreateTestViewModel()
        vm.saveTest()
        waitUntil { vm.uiState.value.saveSuccess }
        // The single stored test records the signed-in user's uid as id_creador.
        assertEquals(listOf(uid), tests().map { it.getString("id_creador") })
        // The draft title is cleared only after a successful save; the refusals above left it
        // untouched.
        assertEquals("", TestCreationFlowState.tempTitle)
    }
}
