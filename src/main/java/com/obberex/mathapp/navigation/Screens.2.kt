package com.obberex.mathapp.navigation

/**
 * Both sides of the scape room result handoff must use these exact keys.
 */
const val SCAPE_ROOM_RESULT_KEY = "scape_room_completed_id"
const val SCAPE_ROOM_IS_CORRECT_KEY = "scape_room_is_correct"
