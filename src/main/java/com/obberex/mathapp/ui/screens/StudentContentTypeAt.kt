package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.Alumno

// Maps a list index to the content type of the student at that index.
class StudentContentTypeAt(
    private val contentType: Function1<Alumno, Any?>,
    private val items: List<Alumno>
) : Function1<Int, Any?> {
    /**
     * Same index rule as StudentKeyAt; the mapper may return null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
