/*
 * Turns an index into a content type by passing the list item at that index to the given function.
 */
package com.obberex.mathapp.ui.screens

class ContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
