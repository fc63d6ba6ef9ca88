/*
 * Turns a list position into an item key by applying the given function to the item at that index.
 */
package com.obberex.mathapp.ui.screens

class MyTestItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items, or the list lookup throws. The key comes from the item, not from
     * its position.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
