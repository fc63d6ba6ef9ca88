/*
 * Turns a per-problem key function into an index lookup over items; out-of-range indexes throw.
 */
package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.ProblemModel

class ProblemItemKeyLookup(
    private val key: (ProblemModel) -> Any?,
    private val items: List<ProblemModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
