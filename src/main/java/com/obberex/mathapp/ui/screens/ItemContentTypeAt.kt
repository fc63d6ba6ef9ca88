package com.obberex.mathapp.ui.screens

// Maps a list index to the content type of the item at that index
internal fun <T> itemContentTypeAt(items: List<T>, contentType: (T) -> Any?): (Int) -> Any? =
    { index -> contentType.invoke(items[index]) }
