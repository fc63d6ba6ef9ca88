/*
 * Describes an account by id, full name, role string and email; open so subclasses can override
 * each property.
 */
package com.obberex.mathapp.data.model

open class User(
    open val id: String = "",
    open val fullName: String = "",
    open val rol: String = "",
    open val email: String = ""
)
