package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.SentMessage

object MessageHistoryNullContentType : (SentMessage) -> Any? {
    /**
     * Yields null for every message, so all messages share one content type.
     */
    override operator fun invoke(item: SentMessage): Any? = null
}
