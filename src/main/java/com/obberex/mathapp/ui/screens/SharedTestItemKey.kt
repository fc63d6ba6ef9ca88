/*
 * Adapts a per-item key function to the index-based form a lazy list needs, returning
 * key(items[index]).
 */
package com.obberex.mathapp.ui.screens

class SharedTestItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
