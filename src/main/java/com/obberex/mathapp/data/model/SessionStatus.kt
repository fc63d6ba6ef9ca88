/*
 * Lists the four states a Session's status field can hold.
 */
package com.obberex.mathapp.data.model

enum class SessionStatus {
    WAITING, PLAYING, FINISHED, CANCELLED
}
