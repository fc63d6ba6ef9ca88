/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.obberex.mathapp.ui.screens

object LobbyParticipantNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
