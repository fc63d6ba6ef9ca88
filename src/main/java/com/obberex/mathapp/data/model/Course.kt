/*
 * Fixed set of two courses, each carrying a display label.
 */
package com.obberex.mathapp.data.model

enum class Course(val label: String) {
    ESO_3("3º de la ESO"),
    ESO_4("4º de la ESO");
}
