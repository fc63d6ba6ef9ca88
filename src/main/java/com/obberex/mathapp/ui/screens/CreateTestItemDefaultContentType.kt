/*
 * Function object that ignores its argument and always returns null.
 */
package com.obberex.mathapp.ui.screens

object CreateTestItemDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
