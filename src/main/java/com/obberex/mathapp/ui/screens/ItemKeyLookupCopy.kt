/*
 * Returns the key of the problem at an index, computed by the supplied key function.
 */
package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.ProblemModel

private class ItemKeyLookupCopy(
    private val key: (ProblemModel) -> Any,
    private val items: List<ProblemModel>
) : (Int) -> Any {

    override fun invoke(index: Int) = key(items[index])

}
