/*
 * Draws one sent-message row for a lazy list: the list calls invoke with a row index, which picks
 * that message and passes its fields to CleanMessageItem.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.obberex.mathapp.data.model.SentMessage

class MessageHistoryItemContent(
    private val items: List<SentMessage>,
    private val studentNamesMapState: State<Map<String, String>>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must fall within items or the lookup throws; reading
        // studentNamesMapState.value below makes the row recompose when the names map changes.
        val message = items[index]
        CleanMessageItem(
            title = message.title,
            content = message.content,
            timestamp = message.timestamp,
            recipientIds = message.recipientIds,
            studentNamesMap = studentNamesMapState.value
        )
    }
}
