package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.ProblemModel

// Maps a list index to the key of the item at that index.
internal class ItemsKeyLookup(
    private val key: (ProblemModel) -> Any,
    private val items: List<ProblemModel>
) : (Int) -> Any? {
    /**
     * The index must lie in 0 until items.size, else IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
