/*
 * Adapts a two-argument key function into an index lookup, passing both the position and the
 * element found there.
 */
package com.obberex.mathapp.ui.screens

private class TeacherIndexedKeyLookup(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
