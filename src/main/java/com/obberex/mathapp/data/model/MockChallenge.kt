package com.obberex.mathapp.data.model

/**
 * Representa un desafío (challenge) simulado.
 * @property title Título del desafío
 * @property description Descripción del desafío
 * @property course Curso al que pertenece el desafío
 * @property datePosted Fecha en la que fue publicado
 * @property dateExpires Fecha en la que expira
 * @property isExpired Indica si ya está expirado
 * @property isCompleted Indica si se ha completado
 */
data class MockChallenge(
    val title: String,
    val description: String,
    val course: String,
    val datePosted: String,
    val dateExpires: String,
    val isExpired: Boolean = false,
    val isCompleted: Boolean = false
)
