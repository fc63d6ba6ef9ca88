/*
 * Pairs an id and name with a default drawable and an optional photo URL.
 */
package com.obberex.mathapp.data.model

import com.obberex.mathapp.R

data class Alumno(
    val id: String,
    val nombre: String,
    val fotoResId: Int = R.drawable.logoapp,
    val photoUrl: String? = null
)
