/*
 * Wraps a plain function as a LiveData Observer, forwarding each changed value straight to it.
 */
package com.obberex.mathapp.ui.screens

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

private class LifecycleObserverAdapter(
    private val function: (Any?) -> Unit,
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * Equality and hash code rest only on the wrapped function, so two adapters around the same
     * function compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter) {
            return false
        }
        return functionDelegate == other.functionDelegate
    }

    override fun hashCode() = functionDelegate.hashCode()

    override fun getFunctionDelegate(): Function<*> = function
}
