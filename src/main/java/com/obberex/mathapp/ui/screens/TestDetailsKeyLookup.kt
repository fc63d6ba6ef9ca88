/*
 * Maps a list index to the key computed from the element there.
 */
package com.obberex.mathapp.ui.screens

private class TestDetailsKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
