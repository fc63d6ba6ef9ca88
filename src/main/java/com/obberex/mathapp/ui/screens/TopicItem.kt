/*
 * Renders one topic from the list as a selectable card, whose click stores that topic in the
 * shared selection state and sets the flag that shows the mode dialog.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obberex.mathapp.data.model.Topic

@Composable
private fun LazyItemScope.TopicItem(
    topics: List<Topic>,
    index: Int,
    selectedTopic: MutableState<Topic?>,
    showModeDialog: MutableState<Boolean>,
) {
    // The index must lie within topics, or this lookup throws.
    val topic = topics[index]
    // Click handler is remembered per topic
    val onClick: () -> Unit = remember(topic) {
        {
            selectedTopic.value = topic
            showModeDialog.value = true
        }
    }
    SelectableCard(topic.label, onClick, true)
}
