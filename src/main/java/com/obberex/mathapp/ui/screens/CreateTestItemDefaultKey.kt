/*
 * Function object mapping any item, including null, to null.
 */
package com.obberex.mathapp.ui.screens

object CreateTestItemDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
