/*
 * Defines every navigation destination as a singleton of one sealed class, each holding a route
 * string and, for a few entries, a label, accessibility description and icon. Routes with
 * placeholders in braces are the patterns a navigation graph registers, and their createRoute
 * helpers build the concrete strings callers navigate to. Pattern and helper must keep the same
 * segments and query names in the same order, or navigation will not match the registered route.
 * Two top-level constant keys for scape room completion values sit below the class.
 */
package com.obberex.mathapp.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

// Definimos las pantallas que tendrá la aplicación y las asociamos a su ruta y información visual si es necesario
sealed class Screens(
    val screen: String,
    val label: String? = null,
    val contentDescription: String? = null,
    val icon: ImageVector? = null
) {
    /**
     * Routes with no placeholders, like this one, can be navigated to directly with their screen
     * string, so they need no createRoute helper.
     */
    data object LoginScreen : Screens("login")

    data object MainContent : Screens("main")

    data object RegisterScreen : Screens("register")

    /**
     * Profile, scape, test and teacher profile are the only entries that set label,
     * contentDescription and icon, so any code reading these fields must handle null for every
     * other screen.
     */
    data object ProfileScreen : Screens(
        screen = "profile",
        label = "Mi Perfil",
        contentDescription = "Pantalla donde puedes visualizar tu perfil",
        icon = Icons.Filled.Person
    )

    data object ScapeScreen : Screens(
        screen = "scape",
        label = "MiniGame",
        contentDescription = "Pantalla donde podra realizar el Scape Room",
        icon = Icons.Filled.Lock
    )

    data object TestScreen : Screens(
        screen = "test",
        label = "Test",
        contentDescription = "Pantalla donde podra realizar los test",
        icon = Icons.Filled.AssignmentTurnedIn
    )

    data object AboutAppScreen : Screens("about_app")

    data object NotificationScreen : Screens("notification")

    data object ProblemScreen : Screens("problem")

    /**
     * The problem id is a required path segment; createRoute("42") returns "testProblem/42".
     */
    data object TestProblemScreen : Screens("testProblem/{problemId}") {
        fun createRoute(problemId: String): String {
            return "testProblem/$problemId"
        }
    }

    data object TestDetailsScreen : Screens("testDetails/{testId}?studentId={studentId}") {
        /**
         * The query part is left out when studentId is null rather than sent empty:
         * createRoute("t1") gives "testDetails/t1", while createRoute("t1", "s9") gives
         * "testDetails/t1?studentId=s9".
         */
        fun createRoute(testId: String, studentId: String? = null): String {
            return if (studentId != null) "testDetails/$testId?studentId=$studentId" else "testDetails/$testId"
        }
    }

    data object ScapeRoomDetailsScreen : Screens("scapeDetails/{scapeId}?studentId={studentId}") {
        /**
         * Follows the same optional studentId rule as TestDetailsScreen, with scapeId as the path
         * segment.
         */
        fun createRoute(scapeId: String, studentId: String? = null): String {
            return if (studentId != null) "scapeDetails/$scapeId?studentId=$studentId" else "scapeDetails/$scapeId"
        }
    }

    data object AllTestHistoryScreen : Screens("allTestHistory?studentId={studentId}") {
        /**
         * Has no path argument, so createRoute() with no student yields plain "allTestHistory".
         */
        fun createRoute(studentId: String? = null): String {
            return if (studentId != null) "allTestHistory?studentId=$studentId" else "allTestHistory"
        }
    }

    // --- DAILY CHALLENGE SCREENS ---
    data object DailyChallengeScreen : Screens("dailyChallenge")
    data object LobbyScreen : Screens("lobby?code={code}") {
        /**
         * Always includes the query, so createRoute("ABC") gives "lobby?code=ABC".
         */
        fun createRoute(code: String) = "lobby?code=$code"
    }
    data object QuizScreen : Screens("quiz/{testId}/{sessionId}") {
        /**
         * Both ids are path segments, and createRoute must receive them in the same order as the
         * pattern, testId first and sessionId second.
         */
        fun createRoute(testId: String, sessionId: String) = "quiz/$testId/$sessionId"
    }
    data object RankingScreen : Screens("ranking/{sessionId}") {
        fun createRoute(sessionId: String) = "ranking/$sessionId"
    }

    /**
     * The route pattern names its placeholder isReviewMode, while the URL key is reviewMode, so
     * the graph argument must be declared as isReviewMode.
     */
    data object RoomSelectScreen : Screens("rooms/{tema}?reviewMode={isReviewMode}") {
        /**
         * The Boolean is written as text, so createRoute("algebra", true) gives
         * "rooms/algebra?reviewMode=true".
         */
        fun createRoute(tema: String, isReviewMode: Boolean) = "rooms/$tema?reviewMode=$isReviewMode"
    }
    data object ProblemImage : Screens("problemImage")

    data object ProblemDetailsScreen : Screens("problemDetails/{problemId}") {
        fun createRoute(problemId: String) = "problemDetails/$problemId"
    }
    data object AllScapeHistoryScreen : Screens("allScapeHistory?studentId={studentId}") {
        /**
         * Follows the same optional studentId rule as AllTestHistoryScreen.
         */
        fun createRoute(studentId: String? = null): String {
            return if (studentId != null) "allScapeHistory?studentId=$studentId" else "allScapeHistory"
        }
    }
    data object AllStudentsScreen :  Screens("allStudents")
    data object StudentProfileScreen : Screens("studentProfile/{studentId}") {
        fun createRoute(studentId: String) = "studentProfile/$studentId"
    }
    // --- TEACHER SCREENS ---
    data object TeacherProfileScreen : Screens(
        screen = "teacherProfile",
        label = "Mi Perfil",
        contentDescription = "Pantalla donde puedes visualizar tu perfil",
        icon = Icons.Filled.Person
    )
    data object TeacherTestHistoryScreen : Screens("teacherTestHistory")

    data object TeacherTestDetailsScreen : Screens("teacherTestDetails/{sessionId}") {
        fun createRoute(sessionId: String) = "teacherTestDetails/$sessionId"
    }
    data object AllChallengeHistoryScreen : Screens("allChallengeHistory?studentId={studentId}") {
        /**
         * Follows the same optional studentId rule as AllTestHistoryScreen.
         */
        fun createRoute(studentId: String? = null): String {
            return if (studentId != null) "allChallengeHistory?studentId=$studentId" else "allChallengeHistory"
        }
    }

    data object SelectTestProblemsScreen : Screens("selectTestProblems")

    data object NewGameScreen : Screens("newGame")

    data object ProblemRouterScreen : Screens("problemRouter/{problemId}") {
        fun createRoute(problemId: String) = "problemRouter/$problemId"
    }

    data object InputProblemScreen : Screens("inputProblem/{problemId}") {
        fun createRoute(problemId: String) = "inputProblem/$problemId"
    }

    data object DetallesTestScreen : Screens("detallesTest/{testId}") {
        fun createRoute(testId: String) = "detallesTest/$testId"
    }

    data object NewTestScreen : Screens("newTest")

    data object CreateTestScreen : Screens("createTest")

    data object BuzonProfesor : Screens("buzon")

    data object SendMessageScreen : Screens("sendMessage")

    data object MessageHistoryScreen : Screens("messageHistory")

    data object MensajeDetalleScreen : Screens("mensaje")

    data object SelectChallengeProblemsScreen : Screens("selectChallengeProblems")

    data object MyProblemsScreen : Screens("myProblems")
    data object CreateProblemScreen : Screens("createProblem")
}

/**
 * Shared constants so that code storing and reading scape room completion values uses identical
 * key strings.
 */
const val SCAPE_ROOM_RESULT_KEY = "scape_room_completed_id"
const val SCAPE_ROOM_IS_CORRECT_KEY = "scape_room_is_correct"
