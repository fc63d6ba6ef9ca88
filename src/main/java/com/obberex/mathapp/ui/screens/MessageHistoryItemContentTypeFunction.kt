/*
 * Turns a per-message content-type function into the index-based form a lazy list uses, by looking
 * each index up in items.
 */
package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.SentMessage

class MessageHistoryItemContentTypeFunction(
    private val contentType: (item: SentMessage) -> Any?,
    private val items: List<SentMessage>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(
        items[index]
    )
}
