package com.obberex.mathapp.ui.screens

// Default content type: every item gets null.
internal object ItemsNullContentTypeDefault : (Any?) -> Any? {
    /**
     * Ignores its argument; any item, null included, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
