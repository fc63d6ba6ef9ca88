/*
 * Stateless function object that returns null for every item it receives.
 */
package com.obberex.mathapp.ui.screens

private object NoContentTypeCopy : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null

}
