package com.obberex.mathapp.data.model

/**
 * Representa una invitación para unirse al programa de profesores
 * @property code Código de la invitación
 * @property creatorId ID del usuario que creó esta invitación
 * @property expirationTimestamp Marca temporal de expiración
 * @property isUsed Indica si la invitación ya fue utilizada
 */
data class InvitacionProfesor(
    val code: String = "",
    val creatorId: String = "",
    val expirationTimestamp: Long = 0L,
    val isUsed: Boolean = false
)
