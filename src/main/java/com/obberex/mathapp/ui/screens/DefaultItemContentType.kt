package com.obberex.mathapp.ui.screens

// List items have no content type by default
internal val defaultItemContentType: (Any?) -> Any? = { null }
