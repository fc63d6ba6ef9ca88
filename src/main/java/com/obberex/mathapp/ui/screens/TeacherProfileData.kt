package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.R

/**
 * profileImageRes holds a drawable resource id.
 */
data class TeacherProfileData(
    val name: String = "Prof. Laura Gómez",
    val profileImageRes: Int = R.drawable.logoapp,
    val teacherCreationCode: String = "TEACHER-84A2"
)
