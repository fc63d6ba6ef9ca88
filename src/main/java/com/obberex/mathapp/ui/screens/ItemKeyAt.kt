package com.obberex.mathapp.ui.screens

// Maps a list index to the key of the item at that index
internal fun <T> itemKeyAt(items: List<T>, key: (T) -> Any): (Int) -> Any =
    { index -> key(items[index]) }
