/*
 * Shows a list of image-type problems, split into the user's own and other users', and lets
 * exactly one be picked for a challenge. Search text, course, topic and the problem lists are read
 * from the view model as state. The selected id, dialog flags, chosen date and date picker state
 * are kept locally. All of them are handed to SelectChallengeBody as values paired with setter
 * lambdas, so the children change them only through this composable. ProblemCardSingleSelect draws
 * one problem and reports taps upward; the parent decides which card is selected.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.obberex.mathapp.data.model.ProblemModel
import com.obberex.mathapp.ui.theme.AzulPrincipal
import com.obberex.mathapp.ui.theme.GrisTexto
import com.obberex.mathapp.ui.theme.RojoSecundario
import com.obberex.mathapp.ui.viewmodel.SelectChallengeProblemsViewModel
import com.obberex.mathapp.utils.MathText
import com.obberex.mathapp.utils.scaledFont
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun SelectChallengeProblemScreen(
    navController: NavController,
    model: SelectChallengeProblemsViewModel = viewModel()
) {
    val isDark = isSystemInDarkTheme()
    val uiState by model.uiState.collectAsState()
    val searchText by model.searchText.collectAsState()
    val selectedCourse by model.selectedCourse.collectAsState()
    val selectedTopic by model.selectedTopic.collectAsState()
    val focusManager = LocalFocusManager.current
    // Held with remember, not rememberSaveable, so the selection is kept across recompositions but
    // lost on configuration change or process recreation.
    var selectedProblemId by remember { mutableStateOf<String?>(null) }


    // Recomputed when the id or either list changes. Own problems come first in the concatenation,
    // so an id present in both lists resolves to the user's own copy. If the lists reload without
    // that id, this becomes null while selectedProblemId still holds the old value.
    val selectedProblem = remember(selectedProblemId, uiState.myProblems, uiState.otherProblems) {
        (uiState.myProblems + uiState.otherProblems).find { it.id == selectedProblemId }
    }

    var showConfigDialog     by remember { mutableStateOf(false) }
    var selectedDateMillis   by remember { mutableStateOf<Long?>(null) }
    var showDatePicker       by remember { mutableStateOf(false) }
    val datePickerState      = rememberDatePickerState(
        selectableDates = object : SelectableDates {
            // The date picker passes UTC midnight of each day. Today's midnight is already past,
            // so it fails this check. For example, at 10:00 UTC today's value is ten hours earlier
            // than now, which leaves only future days selectable.
            override fun isSelectableDate(utcTimeMillis: Long) =
                utcTimeMillis >= System.currentTimeMillis()
        }
    )

    val listState     = rememberLazyListState()
    var expandedFab   by remember { mutableStateOf(true) }

    // Keeps only problems whose tipo equals "IMAGE" exactly (case-sensitive). The result is cached
    // until the remember keys change.
    val myImageProblems = remember(uiState.myProblems, searchText) {
        uiState.myProblems.filter { it.tipo == "IMAGE" }
    }
    val otherImageProblems = remember(uiState.otherProblems, searchText) {
        uiState.otherProblems.filter { it.tipo == "IMAGE" }
    }

    // The FAB is expanded only while the list sits at its top
    LaunchedEffect(listState) {
        // True once the first item has scrolled off or is partly scrolled. distinctUntilChanged
        // makes expandedFab get written only when this flips, not on every scroll frame.
        snapshotFlow { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 }
            .distinctUntilChanged()
            .collectLatest { isScrolled -> expandedFab = !isScrolled }
    }

    // The FAB receives both the selected id and setters for the dialog flag and the selection, so
    // it can open configuration or change the choice without owning either state.
    Scaffold(
        topBar = { SelectChallengeTopBar(navController, focusManager, model, searchText) },
        floatingActionButton = {
            SelectChallengeFab(selectedProblemId, expandedFab, { showConfigDialog = it }) { selectedProblemId = it }
        }
    ) { padding ->
        SelectChallengeBody(padding, focusManager, selectedProblem, model, listState,
            myImageProblems, isDark, otherImageProblems, uiState, selectedCourse,
            selectedTopic, selectedProblemId, { selectedProblemId = it }, showConfigDialog,
            { showConfigDialog = it }, navController, selectedDateMillis,
            { selectedDateMillis = it }, showDatePicker, { showDatePicker = it }, datePickerState)
    }
}

/**
 * Section heading for the problem groups. Its size goes through scaledFont, as do the card's title
 * and statement.
 */
@Composable
fun HeaderText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 10.dp),
        color = MaterialTheme.colorScheme.onTertiary,
        fontSize = scaledFont(20),
        fontWeight = FontWeight.Medium
    )
}

/**
 * Tapping the card and tapping its radio button both call onSelect, so either target selects.
 * isDark is only forwarded to CourseBadge. The background colours query isSystemInDarkTheme
 * directly.
 */
@Composable
fun ProblemCardSingleSelect(
    problem: ProblemModel,
    isSelected: Boolean,
    onSelect: () -> Unit,
    isDark: Boolean
) {
    // Colours are chosen in two steps, selection state first and then theme. Selected cards get a
    // red tint, unselected ones a blue tint, each with a dark-theme alpha variant.
    val backgroundColor = if (isSelected) {
        if (isSystemInDarkTheme()) RojoSecundario.copy(alpha = 0.3f) else Color(0xFFEED1D9)
    } else {
        if (isSystemInDarkTheme()) AzulPrincipal.copy(alpha = 0.5f) else Color(0xFFE3F2FD)
    }
    // A transparent 1 dp border is kept when unselected, so the card's size does not shift when
    // the red border appears.
    val borderColor = if (isSelected) RojoSecundario else Color.Transparent

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clickable { onSelect() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = backgroundColor),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isSelected) 4.dp else 1.dp),
        border = BorderStroke(1.dp, borderColor)
    ) {
        Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = isSelected,
                onClick = { onSelect() },
                colors = RadioButtonDefaults.colors(selectedColor = RojoSecundario)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CourseBadge(problem.curso, isDark)
                    Spacer(modifier = Modifier.width(8.dp))
                    // Fixed 10.sp label, unlike the other texts, so it does not follow scaledFont.
                    Text(
                        text = "\ud83d\udcf7 FOTO",
                        color = GrisTexto,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = problem.titulo,
                    color = MaterialTheme.colorScheme.onTertiary,
                    fontSize = scaledFont(18),
                    fontWeight = FontWeight.Bold
                )
                // The statement goes through MathText rather than Text, at slightly reduced
                // opacity under the bold title.
                MathText(
                    text = problem.enunciado,
                    color = MaterialTheme.colorScheme.onTertiary.copy(alpha = 0.8f),
                    fontSize = scaledFont(15)
                )
            }
        }
    }
}
