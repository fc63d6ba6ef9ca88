/*
 * A key function that returns null for every item, so it supplies no key.
 */
package com.obberex.mathapp.ui.screens

private object TestDetailsNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
