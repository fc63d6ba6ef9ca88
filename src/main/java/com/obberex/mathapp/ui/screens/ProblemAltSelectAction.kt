package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.MutableState
import com.obberex.mathapp.data.model.ProblemModel

// Marks the given problem as the selected one
data class ProblemAltSelectAction(val problem: ProblemModel, val selectedProblemId: MutableState<String>) : () -> Unit {
    /**
     * Replaces any earlier selection. Only the problem's id is stored.
     */
    override fun invoke() { selectedProblemId.value = problem.id }
}
