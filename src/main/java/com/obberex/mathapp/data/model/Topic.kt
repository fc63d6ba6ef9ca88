/*
 * Lists the quiz topics, each pairing a Spanish display label with the Course it belongs to.
 * Constants are grouped by course, with ESO_3 topics declared before ESO_4 ones.
 */
package com.obberex.mathapp.data.model

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting or moving a constant
 * changes both.
 */
enum class Topic(val label: String, val course: Course) {
    // --- 3º ⭐ ---
    ESO3_FRACCIONES("Enteros y Fracciones", Course.ESO_3),
    /**
     * Names repeat across courses (ESO3_ECUACIONES and ESO4_ECUACIONES), so code that looks topics
     * up by label or prefix must keep the course in mind.
     */
    ESO3_POTENCIAS("Potencias y Radicales", Course.ESO_3),
    ESO3_NOTACION("Notación Científica", Course.ESO_3),
    ESO3_POLINOMIOS("Polinomios (Ruffini, etc.)", Course.ESO_3),
    ESO3_FRAC_ALGEBRAICAS("Fracciones Algebraicas", Course.ESO_3),
    ESO3_ECUACIONES("Ecuaciones (1º, 2º, Superior)", Course.ESO_3),
    ESO3_SISTEMAS("Sistemas de Ecuaciones", Course.ESO_3),
    ESO3_PROPORCIONALIDAD("Proporcionalidad", Course.ESO_3),
    ESO3_REPARTOS("Repartos Proporcionales", Course.ESO_3),
    ESO3_PORCENTAJES("Porcentajes", Course.ESO_3),
    ESO3_INDICES("Índices de Variación", Course.ESO_3),
    ESO3_FUNCIONES_GRAF("Funciones (Análisis Gráfico)", Course.ESO_3),
    ESO3_FUNCION_LINEAL("Función Lineal y Afín", Course.ESO_3),
    ESO3_PARABOLA("Parábola (Función Cuadrática)", Course.ESO_3),
    ESO3_AREAS_VOL("Áreas y Volúmenes", Course.ESO_3),

    // --- 4º ⭐⭐ ---
    ESO4_LOGARITMOS("Logaritmos", Course.ESO_4),
    /**
     * Every constant passes its course explicitly, because the constructor has no default value.
     */
    ESO4_RADICALES("Radicales (Avanzado)", Course.ESO_4),
    ESO4_ECUACIONES("Ecuaciones (Varias)", Course.ESO_4),
    ESO4_SISTEMAS("Sistemas (Lineales y No Lineales)", Course.ESO_4),
    ESO4_TRIG_FUNDAMENTOS("Trigonometría (Fundamentos)", Course.ESO_4),
    ESO4_TRIG_CALCULO("Cálculo de Razones (Trig.)", Course.ESO_4),
    ESO4_TRIG_ANGULOS("Reducción de Ángulos (Trig.)", Course.ESO_4),
    ESO4_TRIG_TEOREMAS("Teorema Seno y Coseno", Course.ESO_4),
    ESO4_TRIG_EC_FUND("Ecuación Fund. (Trig.)", Course.ESO_4),
    ESO4_GEOMETRIA("Geometría (Teoremas)", Course.ESO_4),
    ESO4_SEMEJANZA("Semejanza (Tales)", Course.ESO_4),
    ESO4_INECUACIONES("Inecuaciones", Course.ESO_4),
    ESO4_VECTORES("Vectores y Rectas", Course.ESO_4),
    /**
     * The list ends without a semicolon, so adding members to the enum body requires a semicolon
     * after this constant.
     */
    ESO4_FUNCIONES_ANALISIS("Funciones (Análisis Completo)", Course.ESO_4)
}
