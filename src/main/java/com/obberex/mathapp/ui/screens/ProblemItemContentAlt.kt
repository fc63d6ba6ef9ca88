package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import com.obberex.mathapp.data.model.ProblemModel

class ProblemItemContentAlt(
    private val items: List<ProblemModel>,
    private val isDark: Boolean,
    private val selectedProblemIdDelegate: MutableState<String>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(
            composer,
            "CN(it)178@8834L22:LazyDsl.kt#428nma",
        )
        // The scope's changed state is in bits 1-2 (4 changed, 2 not). When they are zero, it is
        // compared here.
        if ((changed and 6) == 0) {
            dirty = dirty or composer.changed(scope)
                .let { if (it) 4 else 2 }
        }
        // The index uses bits 4-5 (32 changed, 16 not). Skipping needs dirty and 0x93 to be 146,
        // so 18 from these two alone still runs.
        if ((changed and 0x30) == 0) {
            dirty = dirty or composer.changed(index)
                .let { if (it) 32 else 16 }
        }
        // Skip the item when neither the scope nor the index changed.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val problem = items[index]
            // This group and the remember group below must be closed in reverse order.
            composer.startReplaceGroup(-1166924499)
            sourceInformation(
                composer,
                "C*195@8698L34,192@8501L301:SelectChallengeProblemScreen.kt#dyfevw",
            )
            // Compared on every run, so the card follows the current selection.
            val selected = problem.id == selectedProblemId(selectedProblemIdDelegate)
            composer.startReplaceGroup(-176184021)
            sourceInformation(
                composer,
                "CC(remember):SelectChallengeProblemScreen.kt#9igjgp",
            )
            // The click handler is remembered per problem instance.
            val invalid = composer.changedInstance(problem)
            val cached = composer.rememberedValue()
            // The action is rebuilt only for a different problem instance or an empty slot.
            val remembered = if (invalid || cached == Composer.Companion.Empty) {
                val value =
                    ProblemSelectActionAlt(problem, selectedProblemIdDelegate)
                composer.updateRememberedValue(value)
                value
            } else {
                cached
            }
            composer.endReplaceGroup()
            ProblemCardSingleSelect(
                problem,
                selected,
                remembered as Function0<Unit>,
                isDark,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            // The item keeps its earlier output.
            composer.skipToGroupEnd()
        }
    }
}
