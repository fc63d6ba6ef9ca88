/*
 * One level entry in the room list, with its problem and its outcome flags.
 */
package com.obberex.mathapp.ui.viewmodel

data class RoomData(
    val levelNumber: Int,
    val problemId: String,
    val problemTitle: String,
    val isCompleted: Boolean = false,
    val isFailed: Boolean = false
)
