package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.R

/**
 * profileImageUrl holds a drawable resource id, not a URL.
 */
data class TeacherProfileData(
    val name: String = "Prof. Laura Gómez",
    val profileImageUrl: Int = R.drawable.logoapp,
    val teacherCreationCode: String = "TEACHER-84A2"
)
