/*
 * Models a login attempt as idle, loading, succeeded with a full name, or failed.
 */
package com.obberex.mathapp.ui.viewmodel

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    data class Success(val fullName: String) : LoginState()
    data class Error(val message: String) : LoginState()
}
