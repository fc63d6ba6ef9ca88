package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.ProblemModel

// Maps a list index to the content type of the item at that index.
internal class ItemsContentTypeLookup(
    private val contentType: (ProblemModel) -> Any?,
    private val items: List<ProblemModel>
) : (Int) -> Any? {
    /**
     * The index must lie in 0 until items.size. A null result passes through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
