/*
 * Builds the tabbed main area: a Scaffold whose bottom bar holds three tabs and whose body is a
 * NavHost driven by its own nested controller that registers every destination of this section.
 * MyBottomAppBar creates that controller, reads the user's role from UserViewModel to choose the
 * student or teacher profile tab, and passes the controller to each screen and to
 * MyBottomAppBarItems. The bar observes the current back stack entry, so every navigation
 * recomposes it, hiding it on quiz and ranking routes and highlighting the tab whose route
 * matches. The outer rootNavController reaches only the two profile screens.
 */
package com.obberex.mathapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.obberex.mathapp.navigation.Screens
import com.obberex.mathapp.ui.viewmodel.UserViewModel

@Composable
fun MyBottomAppBar(rootNavController: NavController, model: UserViewModel = viewModel()) {
    // Remembered, so the nested back stack survives recomposition; it is created once per
    // composition of this function and owned by it.
    val navigationController = rememberNavController()
    // Collected as state, so a change of role recomposes this function and updates both the
    // profile tab choice and the isTeacher flag passed to DailyChallengeScreen.
    val role by model.role.collectAsState()

    // Receives the nested controller, not rootNavController.
    MusicNavigationObserver(navigationController)

    // Only the exact string "ALUMNO" selects the student profile; any other value, including a
    // role that is not yet loaded, selects the teacher profile. Both routes are registered in the
    // NavHost, so either tab target resolves.
    val profilePage = if (role == "ALUMNO") Screens.ProfileScreen else Screens.TeacherProfileScreen
    // Tab order left to right is tests, escape rooms, profile; the first entry is also the NavHost
    // start destination.
    val navigationPages = listOf(Screens.TestScreen, Screens.ScapeScreen, profilePage)

    var selectedIndex by rememberSaveable { mutableIntStateOf(Screens.TestScreen.screen.hashCode()) }

    // The content lambda's padding is applied to the NavHost so screens are laid out above the
    // bottom bar; when the bar is hidden the Scaffold reserves no bar space.
    Scaffold(bottomBar = {
        val backStackEntry = navigationController.currentBackStackEntryAsState().value
        val currentRoute = backStackEntry?.destination?.route

        // The bottom bar is hidden while a quiz is running and on the ranking screen
        val shouldHide = (currentRoute?.startsWith("quiz") == true || currentRoute == Screens.RankingScreen.screen)

        if (!shouldHide) {
            // Default window insets keep the bar clear of the system navigation area.
            NavigationBar(windowInsets = NavigationBarDefaults.windowInsets) {
                // currentRoute is the destination's route pattern, not the filled-in path, so it
                // can be compared directly with each page's screen string.
                MyBottomAppBarItems(navigationPages, currentRoute, navigationController)
            }
        }
    }, content = {
        NavHost(
            navController = navigationController,
            startDestination = Screens.TestScreen.screen,
            modifier = Modifier.padding(it)
        ) {
            // Start destination; tab clicks pop back to this entry, so it stays at the bottom of
            // the nested stack.
            composable(Screens.TestScreen.screen) {
                TestScreen(navigationController)
            }
            composable(Screens.ScapeScreen.screen) {
                ScapeScreen(navigationController)
            }
            composable(Screens.ProfileScreen.screen) {
                // The two profile destinations are the only ones given both controllers.
                ProfileScreen(navigationController, rootNavController)
            }
            composable(Screens.TeacherProfileScreen.screen) {
                TeacherProfileScreen(navigationController, rootNavController)
            }
            composable(Screens.NewGameScreen.screen) {
                NewGameScreen(navigationController)
            }
            composable(Screens.CreateTestScreen.screen) {
                CreateTestScreen(navController = navigationController)
            }
            composable(Screens.NewTestScreen.screen) {
                NewTestScreen(navController = navigationController)
            }
            composable(Screens.MyProblemsScreen.screen) {
                MyProblemsScreen(navigationController)
            }
            // problemId is an optional query argument, so navigating to plain "createProblem"
            // still matches this route and problemId arrives as null. isCloning is false unless
            // the problem is opened as a copy for the user.
            composable("createProblem?problemId={problemId}&isCloning={isCloning}",
                arguments = listOf(
                    navArgument("problemId") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("isCloning") { type = NavType.BoolType; defaultValue = false }
                )) {
                CreateProblemScreen(navigationController)
            }
            // problemId is a required path segment, so "problemDetails/7" matches while a bare
            // "problemDetails" does not.
            composable(
                "problemDetails/{problemId}",
                arguments = listOf(navArgument("problemId") { type = NavType.StringType })
            ) {
                    ProblemDetailsScreen(navigationController)
                }
            // code is nullable with a null default, so a navigation that leaves it out still
            // matches and the screen sees null.
            composable(Screens.LobbyScreen.screen,
                arguments = listOf(navArgument("code") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                })
            ) { 
                LobbyScreen(navigationController)
            }
            // Both testId and sessionId have no default, so a navigation must supply each one for
            // the route to match.
            composable(
                Screens.QuizScreen.screen,
                arguments = listOf(
                    navArgument("testId") { type = NavType.StringType },
                    navArgument("sessionId") { type = NavType.StringType }
                )
            ) { TestExecutionScreen(navigationController) }
            // The route pattern is the base screen string plus "/{challengeId}", so navigating
            // needs a concrete path such as base + "/42". The back stack entry is passed to the
            // destination's invoke.
            composable(
                Screens.ProblemImage.screen + "/{challengeId}",
                arguments = listOf(navArgument("challengeId") { type = NavType.StringType })
            ) { with(ProblemImageDestination(navigationController)) { invoke(it) } }
            // tema is required; isReviewMode falls back to false when omitted.
            composable(Screens.RoomSelectScreen.screen,
                arguments = listOf(
                    navArgument("tema") { type = NavType.StringType },
                    navArgument("isReviewMode") { type = NavType.BoolType; defaultValue = false }
                )
            ) { RoomSelectScreen(navigationController) }
            composable(Screens.SelectTestProblemsScreen.screen) {
                SelectTestProblemsScreen(navigationController)
            }
            composable(Screens.MessageHistoryScreen.screen) {
                MessageHistoryScreen(navController = navigationController)
            }
            composable(Screens.AllScapeHistoryScreen.screen,
                arguments = listOf(navArgument("studentId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                })) {
                // studentId is read straight from the entry's arguments and passed explicitly; it
                // is null when the caller leaves it out. The same pattern repeats for the test and
                // challenge history routes below.
                AllScapeHistoryScreen(navigationController, it.arguments?.getString("studentId"))
            }
            composable(Screens.AllTestHistoryScreen.screen,
                arguments = listOf(navArgument("studentId") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                })
            ) {
                AllTestHistoryScreen(navigationController, it.arguments?.getString("studentId"))
            }
            composable(Screens.AllChallengeHistoryScreen.screen, 
                arguments = listOf(navArgument("studentId") { 
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )) {
                AllChallengeHistoryScreen(navigationController, it.arguments?.getString("studentId"))
            }
            composable(Screens.SendMessageScreen.screen) {
                SendMessageScreen(navigationController)
            }
            composable(Screens.AllStudentsScreen.screen) {
                AllStudentsScreen(navigationController)
            }
            composable(Screens.NotificationScreen.screen) {
                NotificationScreen(navigationController)
            }
            composable(Screens.AboutAppScreen.screen) {
                AboutAppScreen(navigationController)
            }
            // This route is also one of the two cases that hide the bottom bar, because shouldHide
            // compares the current route with this same screen string.
            composable(Screens.RankingScreen.screen,
                arguments = listOf(navArgument("sessionId") { type = NavType.StringType })
            ) { 
                RankingScreen(navigationController)
            }
            composable(
                Screens.ProblemRouterScreen.screen,
                arguments = listOf(navArgument("problemId") { type = NavType.StringType })
            ) { ProblemRouterScreen(navigationController) }
            composable(Screens.TestProblemScreen.screen,
                arguments = listOf(
                    navArgument("problemId") { type = NavType.StringType }
                )
            ) {
                TestProblemScreen(navigationController)
            }
            composable(Screens.InputProblemScreen.screen,
                arguments = listOf(
                    navArgument("problemId") { type = NavType.StringType }
                )
            ) {
                InputProblemScreen(navigationController)
            }
            // testId is a required path segment and studentId an optional query parameter, so both
            // "testDetails/5" and "testDetails/5?studentId=9" match, the first giving a null
            // studentId.
            composable("testDetails/{testId}?studentId={studentId}",
                arguments = listOf(
                    navArgument("testId") { type = NavType.StringType },
                    navArgument("studentId") { 
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    }
                )
            ) {
                TestDetailsScreen(navigationController)
            }
            composable(Screens.ScapeRoomDetailsScreen.screen,
                arguments = listOf(
                    navArgument("scapeId") { type = NavType.StringType },
                    navArgument("studentId") { 
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    }
                )
            ) {
                ScapeRoomDetailsScreen(navigationController)
            }
            composable(Screens.StudentProfileScreen.screen,
                arguments = listOf(navArgument("studentId") { type = NavType.StringType })
            ) {
                StudentProfileScreen(navigationController)
            }
            composable(Screens.TeacherTestHistoryScreen.screen) {
                TeacherTestHistoryScreen(navigationController)
            }
            composable(
                route = "detallesTest/{testId}",
                arguments = listOf(navArgument("testId") { type = NavType.StringType })
            ) {
                DetallesTestScreen(navigationController)
            }
            composable(
                route = "teacherTestDetails/{sessionId}",
                arguments = listOf(navArgument("sessionId") { type = NavType.StringType })
            ) {
                TeacherTestDetailsScreen(navigationController)
            }
            composable(Screens.BuzonProfesor.screen) {
                BuzonProfesor(navigationController)
            }
            // No navArgument list is given, so mensajeId is taken from the path with the default
            // string type.
            composable("mensaje/{mensajeId}") {
                with(MensajeDetalleDestination(navigationController)) { invoke(it) }
            }
            composable(Screens.DailyChallengeScreen.screen) {
                // isTeacher is true only for the exact string "PROFESOR", while the profile tab
                // tests for "ALUMNO"; a role that is neither gets the teacher profile tab and
                // isTeacher false.
                DailyChallengeScreen(navController = navigationController, isTeacher = role == "PROFESOR")
            }
            composable(Screens.SelectChallengeProblemsScreen.screen) {
                SelectChallengeProblemScreen(navController = navigationController)
            }
            composable(
                route = "challenge_detail/{submissionId}",
                arguments = listOf(navArgument("submissionId") { type = NavType.StringType })
            ) {
                // submissionId is required by the route; the elvis fallback only supplies a
                // non-null String if the arguments bundle is absent.
                ChallengeDetailScreen(navController = navigationController, submissionId = it.arguments?.getString("submissionId") ?: "")
            }
        }
    })
}

// Una pestaña por página; al cambiar de pestaña se vuelve a la raíz de la barra sin apilar copias.
@Composable
fun RowScope.MyBottomAppBarItems(pages: List<Screens>, currentRoute: String?, navController: NavController) {
    // A tab is highlighted only when the current route equals its screen string exactly, so on
    // deeper destinations such as "problemDetails/{problemId}" no tab is selected. A page without
    // an icon shows none, and a null label shows empty text.
    pages.forEach { page ->
        NavigationBarItem(
            selected = currentRoute == page.screen,
            onClick = {
                navController.navigate(page.screen) {
                    // Pops everything above the start destination and saves that stack's state
                    // first. For example, going tests → escape rooms → a problem detail and then
                    // tapping profile removes escape rooms and the detail, saving them; tapping
                    // escape rooms later restores them through restoreState.
                    popUpTo(navController.graph.startDestinationId) { saveState = true }
                    // Prevents a second copy when the tapped tab's destination is already on top,
                    // such as tapping the active tab again.
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = { page.icon?.let { Icon(it, contentDescription = page.contentDescription) } },
            label = { Text(page.label ?: "") }
        )
    }
}
