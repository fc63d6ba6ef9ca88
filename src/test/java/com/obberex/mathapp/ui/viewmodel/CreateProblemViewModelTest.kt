/*
 * Exercises CreateProblemViewModel's isFormValid rules and its save guard, with a signed-in
 * account and an empty Firestore. Each test edits the form through the view model's change
 * handlers and reads validity from state after every step. Validity depends on the whole form: a
 * title and a non-blank description always, an answer for INPUT problems, and for TEST problems
 * filled options with a single correct one.
 */
package com.obberex.mathapp.ui.viewmodel

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.obberex.mathapp.data.model.ProblemType
import com.obberex.mathapp.resetFirebase
import com.obberex.mathapp.signUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Comprobaciones propias del formulario de problemas (crear o editar). */
@RunWith(RobolectricTestRunner::class)
class CreateProblemViewModelTest {
    private lateinit var vm: CreateProblemViewModel
    /**
     * A getter, so every read sees the latest state value rather than a snapshot.
     */
    private val valid get() = vm.state.value.isFormValid

    @Before
    fun setUp() {
        resetFirebase()
        signUp("pedro@colegio.es")
        vm = CreateProblemViewModel(ApplicationProvider.getApplicationContext<Application>(), SavedStateHandle())
    }

    @Test
    fun titleAndStatementAreRequiredAndAnInvalidFormIsNotSaved() {
        vm.onTypeSelected(ProblemType.IMAGE)
        vm.onDescriptionChange("Dibuja la altura")
        assertFalse(valid)
        vm.saveProblem()
        // The form lacks a title, so saving reports Error instead of writing a problem.
        assertEquals(CreateProblemViewModel.SaveStatus.Error, vm.saveStatus.value)
        assertTrue(FirebaseFirestore.getInstance().collection("problemas").get().result.isEmpty)

        vm.onTitleChange("Triángulo")
        assertTrue(valid)
        // A blank description counts as missing, so whitespace alone makes the form invalid again.
        vm.onDescriptionChange(" ")
        assertFalse(valid)
    }

    @Test
    fun inputProblemNeedsAnAnswer() {
        vm.onTitleChange("Raíz")
        vm.onDescriptionChange("√16")
        vm.onTypeSelected(ProblemType.INPUT)
        // Title and description are already set, so the answer is the only missing piece for
        // INPUT.
        assertFalse(valid)
        vm.onAnswerChange("4")
        assertTrue(valid)
    }

    @Test
    fun testProblemHasTwoToFiveFilledOptionsAndExactlyOneCorrect() {
        vm.onTitleChange("Suma")
        vm.onDescriptionChange("2+2")
        repeat(5) { vm.addOption() }
        assertEquals(5, vm.state.value.testOptions.size)
        val ids = vm.state.value.testOptions.map { it.id }
        ids.forEachIndexed { i, id -> vm.onOptionTextChange(id, "$i") }
        // All five options have text but none is marked correct, which alone keeps the form
        // invalid.
        assertFalse(valid)

        vm.onOptionCorrectToggle(ids[1])
        vm.onOptionCorrectToggle(ids[2])
        // Toggling the third option after the second moves the mark, leaving exactly one correct
        // option.
        assertEquals(listOf(ids[2]), vm.state.value.testOptions.filter { it.isCorrect }.map { it.id })
        assertTrue(valid)

        // An option with empty text invalidates the form even when one option is marked correct.
        vm.onOptionTextChange(ids[0], "")
        assertFalse(valid)
        vm.onOptionTextChange(ids[0], "0")
        // Quitar la correcta deja el formulario sin ninguna marcada.
        vm.removeOption(ids[2])
        assertFalse(valid)
        // Four options remain after the correct one is removed. Four more removals leave two, so
        // removal stops at that minimum.
        ids.filter { it != ids[2] }.forEach { vm.removeOption(it) }
        assertEquals(2, vm.state.value.testOptions.size)
    }
}
