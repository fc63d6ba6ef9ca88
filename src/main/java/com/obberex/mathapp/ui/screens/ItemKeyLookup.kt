/*
 * Produces the key for a list position by applying the key function to the problem at that index.
 */
package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.ProblemModel

private class ItemKeyLookup(
    private val key: (ProblemModel) -> Any,
    private val items: List<ProblemModel>
) : (Int) -> Any {

    override fun invoke(index: Int) = key(items[index])

}
