/*
 * Resolves the content type for a list position by applying the given function to the problem at
 * that index.
 */
package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.ProblemModel

private class ContentTypeLookup(
    private val contentType: (ProblemModel) -> Any?,
    private val items: List<ProblemModel>
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])

}
