/*
 * Turns a per-participant content-type function into an index lookup over items.
 */
package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.Participant

class LobbyParticipantContentType(private val contentType: (Participant) -> Any?, private val items: List<Participant>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
