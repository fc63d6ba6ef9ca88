/*
 * Wraps an operation's outcome as either a value or an exception.
 */
package com.obberex.mathapp.data.repository

sealed class Result<out T> {
    data class Success<T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
