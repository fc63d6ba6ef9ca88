/*
 * Records one topic's outcome as a topic name in tema, correct answers and total questions.
 */
package com.obberex.mathapp.data.model

data class TopicResult(
    val tema: String = "",
    val aciertos: Int = 0,
    val total: Int = 0
)
