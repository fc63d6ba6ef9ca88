/*
 * Returns null as the content type for any item.
 */
package com.obberex.mathapp.ui.screens

// Default content type for list items: always null.
object NullItemContentType : Function1<Any?, Any?> {
    /**
     * Null puts every item into one shared content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
