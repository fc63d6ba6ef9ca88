package com.obberex.mathapp.data.model

/**
 * UI State para el formulario de problemas.
 */
data class ProblemFormState(
    val title: String = "",
    val description: String = "",
    val type: ProblemType = ProblemType.TEST,
    val expectedAnswer: String = "",
    val isFormValid: Boolean = false,
    val testOptions: List<TestOption> = listOf(TestOption(1), TestOption(2)),
    val descriptiveImageUri: String? = null,
    val existingImageBase64: String = "",
    val course: Course = Course.ESO_3,
    val topic: Topic = Topic.ESO3_FRACCIONES
)
