/*
 * Index-based content-type function for a lazy list that reports null for every entry.
 */
package com.obberex.mathapp.ui.screens

private class TeacherIndexedNoContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Always returns null, but the read still throws on an index outside the list.
     */
    override fun invoke(index: Int): Any? {
        items[index] // the item is read, but no content type is given
        return null
    }
}
