package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obberex.mathapp.utils.scaledFont

// One list row per participant in the teacher's monitor list.
internal fun LazyListScope.teacherMonitorItems(items: List<*>, totalQuestions: Int) {
	// Every element must be a DisplayParticipant; anything else makes the cast below throw.
	items(items) { item ->
		val participant = item as DisplayParticipant
		ListItem(
			headlineContent = {
				Text(participant.student.nombreCompleto)
			},
			supportingContent = {
				Column {
					// A negative index shows an empty label instead of a fraction, e.g. index 3 of
					// 10 questions shows "3/10".
					Text(
						text = if (participant.currentProblemIndex < 0) "" else "${participant.currentProblemIndex}/$totalQuestions",
						fontSize = scaledFont(11),
						fontWeight = FontWeight.Medium
					)
					// With zero questions the bar is skipped, so score / totalQuestions never
					// divides by zero.
					if (totalQuestions > 0) {
						LinearProgressIndicator(
							progress = { participant.score.toFloat() / totalQuestions },
							modifier = Modifier
								.width(42.dp)
								.height(3.dp)
								.padding(top = 2.dp),
							color = when {
								// Both thresholds are strict: with 10 questions, score 8 is
								// primary, 7 and 5 are orange, 4 is red.
								participant.score > totalQuestions * 0.7f -> MaterialTheme.colorScheme.primary
								participant.score > totalQuestions * 0.4f -> Color(
									0xFFFF9800
								)

								else -> Color(0xFFF44336)
							}
						)
					}
				}
			},
			leadingContent = {
				Icon(Icons.Default.Person, contentDescription = null)
			},
			trailingContent = {
				Row(
					horizontalArrangement = Arrangement.spacedBy(4.dp),
					verticalAlignment = Alignment.CenterVertically
				) {
					ParticipantStatusIcon(participant.student.estado)
					// A null idCuenta leaves the text starting with " • " and the grade.
					Text("${if (participant.student.idCuenta != null) "#${participant.student.idCuenta}" else ""} • ${participant.student.grado}")
				}
			}
		)
	}
}
