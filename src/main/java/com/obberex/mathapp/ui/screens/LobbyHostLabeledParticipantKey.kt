/*
 * Turns a per-participant key function into an index lookup for lazy-list item keys.
 */
package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.Participant

class LobbyHostLabeledParticipantKey(private val key: (Participant) -> Any?, private val items: List<Participant>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
