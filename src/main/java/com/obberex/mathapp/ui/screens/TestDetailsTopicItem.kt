/*
 * Renders one topic result card in a lazy list: it looks the item up by index in an untyped list
 * and follows each card with an 8 dp spacer.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obberex.mathapp.data.model.TopicResult

internal class TestDetailsTopicItem(
    private val items: List<Any>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws ClassCastException if the element at index is not a TopicResult.
        val topic = items[index] as TopicResult
        TopicCardEnhanced(topic = topic)
        Spacer(Modifier.height(8.dp))
    }
}
