/*
 * Lists four exit reasons, one of which, NONE, stands for no reason.
 */
package com.obberex.mathapp.ui.viewmodel

enum class ExitReason {
    NONE,
    KICKED,
    SESSION_CLOSED,
    LEFT_VOLUNTARILY
}
