/*
 * Provides the test-history card for the student profile. profileTestsCard returns a ColumnScope
 * lambda calling TestHistoryContent, which reads the history list and loading flag from State and
 * passes them to HistorialTestsSection together with two navigation callbacks.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.navigation.Screens

@Composable
private fun TestHistoryContent(
    navController: NavHostController,
    testHistory: State<List<TestHistoryItem>>,
    isLoadingTests: State<Boolean>
) {
    val historial = testHistory.value
    val isLoading = isLoadingTests.value
    // Remembered per navController so HistorialTestsSection gets the same lambda across
    // recompositions; it opens the full list at the allTestHistory route.
    val onVerHistorial = remember(navController) {
        { navController.navigate("allTestHistory") }
    }
    // The detail route is built by Screens.TestDetailsScreen.createRoute from the test ID.
    val onVerDetallesTest = remember(navController) {
        { testId: String ->
            navController.navigate(Screens.TestDetailsScreen.createRoute(testId))
        }
    }
    HistorialTestsSection(
        historial = historial,
        isLoading = isLoading,
        onVerHistorial = onVerHistorial,
        onVerDetallesTest = onVerDetallesTest
    )
}

// Contenido de la tarjeta de tests del perfil del alumno
internal fun profileTestsCard(
    navController: NavHostController,
    testHistory: State<List<TestHistoryItem>>,
    isLoadingTests: State<Boolean>
): @Composable ColumnScope.() -> Unit = { TestHistoryContent(navController, testHistory, isLoadingTests) }
