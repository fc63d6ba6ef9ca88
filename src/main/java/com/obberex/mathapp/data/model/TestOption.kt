/*
 * An answer option; its id has no default and must be passed.
 */
package com.obberex.mathapp.data.model

data class TestOption(
    val id: Int,
    val text: String = "",
    val isCorrect: Boolean = false
)
