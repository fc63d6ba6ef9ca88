/*
 * Models the registration status: idle, in progress, done, or failed with a message.
 */
package com.obberex.mathapp.ui.viewmodel

sealed class RegisterState {
    object Idle : RegisterState()
    object Loading : RegisterState()
    object Success : RegisterState()
    data class Error(val message: String) : RegisterState()
}
