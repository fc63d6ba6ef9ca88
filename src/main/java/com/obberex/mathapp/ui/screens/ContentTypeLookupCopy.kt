/*
 * Gives the content type of the problem at an index by passing that problem to the supplied
 * function.
 */
package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.ProblemModel

private class ContentTypeLookupCopy(
    private val contentType: (ProblemModel) -> Any?,
    private val items: List<ProblemModel>
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])

}
