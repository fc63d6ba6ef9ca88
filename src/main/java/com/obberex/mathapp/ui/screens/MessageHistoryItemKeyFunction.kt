/*
 * Turns a per-message key function into an index-based one, so a lazy list can key rows by
 * message.
 */
package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.SentMessage

class MessageHistoryItemKeyFunction(
    private val key: (item: SentMessage) -> Any,
    private val items: List<SentMessage>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(
        items[index]
    )
}
