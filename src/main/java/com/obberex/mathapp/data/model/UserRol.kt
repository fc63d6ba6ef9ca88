package com.obberex.mathapp.data.model

/**
 * Two roles exist, while User.rol is a plain String that the type system does not tie to these
 * constants.
 */
enum class UserRol { PROFESOR, ALUMNO }
