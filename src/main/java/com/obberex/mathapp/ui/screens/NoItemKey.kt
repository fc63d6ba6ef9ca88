/*
 * Key function that maps every item, including null, to null.
 */
package com.obberex.mathapp.ui.screens

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
