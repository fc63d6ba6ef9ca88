/*
 * Content-type function that ignores its item and always returns null.
 */
package com.obberex.mathapp.ui.screens

private object NoContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null

}
