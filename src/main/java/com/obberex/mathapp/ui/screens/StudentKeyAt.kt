package com.obberex.mathapp.ui.screens

import com.obberex.mathapp.data.model.Alumno

// Maps a list index to the key of the student at that index.
class StudentKeyAt(
    private val key: Function1<Alumno, Any>,
    private val items: List<Alumno>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException from items.get.
     */
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
