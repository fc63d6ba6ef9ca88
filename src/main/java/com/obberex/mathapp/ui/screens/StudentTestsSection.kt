/*
 * Passes a student's test history and loading flag to HistorialTestsSection with two navigation
 * callbacks, one opening the full-history route and one opening a single test's details, both for
 * that student.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.navigation.Screens

internal class StudentTestsSection(
    private val navController: NavHostController,
    private val studentId: State<String>,
    private val testHistory: State<List<TestHistoryItem>>,
    private val isLoadingTests: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        val history: List<TestHistoryItem> = testHistory.value
        val loading: Boolean = isLoadingTests.value

        // Callbacks are remembered against the controller and the State object and read
        // studentId.value only when invoked, so a changed id still takes effect without recreating
        // them.
        val onViewAll: () -> Unit = remember(navController, studentId) {
            {
                navController.navigate(Screens.AllTestHistoryScreen.createRoute(studentId.value))
            }
        }
        val onTestClicked: (String) -> Unit = remember(navController, studentId) {
            { testId: String ->
                navController.navigate(Screens.TestDetailsScreen.createRoute(testId, studentId.value))
            }
        }

        HistorialTestsSection(
            history,
            loading,
            onViewAll,
            onTestClicked
        )
    }
}
