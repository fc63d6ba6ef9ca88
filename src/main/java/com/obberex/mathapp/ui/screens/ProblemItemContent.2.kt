package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import com.obberex.mathapp.data.model.ProblemModel

class ProblemItemContent(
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
        // Bits 1-2 of changed describe the scope; when they are zero, it is compared here, giving
        // 4 if changed and 2 if not.
        if ((changed and 6) == 0) {
            dirty = dirty or composer.changed(scope)
                .let { if (it) 4 else 2 }
        }
        // Bits 4-5 do the same for the index (32 changed, 16 not). Skipping needs dirty and 0x93
        // to equal 146 (2 | 16 | 128), so an unchanged scope and index alone give 18 and still
        // run.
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
            // Each start group must be closed by its endReplaceGroup, inner one first, or the
            // group structure goes out of step.
            composer.startReplaceGroup(-1167553427)
            sourceInformation(
                composer,
                "C*182@8064L34,179@7867L301:SelectChallengeProblemScreen.kt#dyfevw",
            )
            // Selection is compared on every run rather than remembered, so it follows the current
            // state value.
            val selected = problem.id == selectedProblemId(selectedProblemIdDelegate)
            composer.startReplaceGroup(-176204309)
            sourceInformation(
                composer,
                "CC(remember):SelectChallengeProblemScreen.kt#9igjgp",
            )
            // The click handler is remembered per problem instance.
            val invalid = composer.changedInstance(problem)
            val cached = composer.rememberedValue()
            // A new action is built only when the problem is a different instance or nothing is
            // stored yet.
            val remembered = if (invalid || cached == Composer.Companion.Empty) {
                val value =
                    ProblemSelectAction(problem, selectedProblemIdDelegate)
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
