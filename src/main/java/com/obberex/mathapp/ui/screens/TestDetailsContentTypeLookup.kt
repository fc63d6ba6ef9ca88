/*
 * Maps a list index to the content type of the element at that position.
 */
package com.obberex.mathapp.ui.screens

private class TestDetailsContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
