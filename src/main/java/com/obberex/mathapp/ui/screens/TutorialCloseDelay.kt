/*
 * Waits 200 milliseconds and then runs onClose. If the coroutine is cancelled during the wait,
 * onClose is skipped.
 */
package com.obberex.mathapp.ui.screens

import kotlinx.coroutines.delay

suspend fun tutorialCloseDelay(onClose: () -> Unit) {
    delay(200)
    onClose()
}
