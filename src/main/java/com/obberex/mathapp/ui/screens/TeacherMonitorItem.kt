/*
 * Builds the teacher's monitor rows: an extension on LazyListScope adds one ListItem per list
 * element, showing the name, a question counter, a score bar coloured by thresholds, and a
 * trailing status icon from ParticipantStatusIcon beside the group label. The counter and the
 * score bar both measure against the same totalQuestions passed in by the caller.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obberex.mathapp.utils.scaledFont

// One list row per participant in the teacher's monitor list.
internal fun LazyListScope.teacherMonitorItems(items: List<*>, totalQuestions: Int) {
	// Every element must be a DisplayParticipant, because the cast on the next line throws
	// ClassCastException for anything else.
	items(items) { item ->
		val participant = item as DisplayParticipant
		ListItem(
			headlineContent = {
				Text(participant.name)
			},
			supportingContent = {
				Column {
					// A negative currentQuestionIndex yields empty text; otherwise index 3 with 10
					// questions reads "3/10".
					Text(
						text = if (participant.currentQuestionIndex < 0) "" else "${participant.currentQuestionIndex}/$totalQuestions",
						fontSize = scaledFont(11),
						fontWeight = FontWeight.Medium
					)
					// Skipping the bar when there are zero questions avoids dividing the score by
					// zero for the progress fraction.
					if (totalQuestions > 0) {
						LinearProgressIndicator(
							progress = { participant.score.toFloat() / totalQuestions },
							modifier = Modifier
								.width(42.dp)
								.height(3.dp)
								.padding(top = 2.dp),
							color = when {
								// The thresholds are strict: with 10 questions a score of 8 is
								// primary, a score of 5 or 7 is orange, and a score of 4 is red
								// because 4 is not above 4.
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
					ParticipantStatusIcon(participant.finished)
					// A null groupLabel (no group) leaves the text empty.
					Text(participant.groupLabel ?: "")
				}
			}
		)
	}
}

// Estado del participante en el monitor: terminado (check verde) o aún respondiendo (reloj).
@Composable
internal fun ParticipantStatusIcon(finished: Boolean) {
	// The single finished flag picks the icon, its spoken description and its tint together, so
	// the three never disagree.
	Icon(
		imageVector = if (finished) Icons.Default.CheckCircle else Icons.Default.HourglassTop,
		contentDescription = if (finished) "Terminado" else "En curso",
		modifier = Modifier.size(18.dp),
		tint = if (finished) Color(0xFF2E7D32) else MaterialTheme.colorScheme.tertiary
	)
}
