package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.SentMessage

object MessageHistoryItemKeyNull : (SentMessage) -> Any? {
    /**
     * Yields null for every message, so no item gets an explicit key.
     */
    override operator fun invoke(item: SentMessage): Any? = null
}
