/*
 * Plays the escape-room minigame. A teacher's problems are stored through `ProblemRepository`, and
 * a signed-in user then picks difficulty, course, topic and mode, plays rooms and checks lives,
 * results and the profile history. Sound effects are counted through a `ShadowMediaPlayer` create
 * listener that records every player made during a test. Whether music is on is read by reflection
 * from `MusicManager`'s private `mediaPlayer`. `playCurrentRoom` handles both problem kinds by
 * looking at which check button appears, and waits for exactly one extra success or failure sound.
 */
package com.obberex.mathapp

import android.media.MediaPlayer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obberex.mathapp.data.model.ProblemFormState
import com.obberex.mathapp.data.model.ProblemType
import com.obberex.mathapp.data.model.TestOption
import com.obberex.mathapp.data.model.Topic
import com.obberex.mathapp.data.repository.ProblemRepository
import com.obberex.mathapp.utils.MusicManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.util.Collections

/** J8: escape room desde la pestaña MiniGame, con problemas del banco de problemas del profesor. */
@RunWith(RobolectricTestRunner::class)
class ScapeRoomJobTest : AppTest() {
    /**
     * A synchronized list, because players are added from the create listener; `timesPlayed` locks
     * it while iterating, as `synchronizedList` requires.
     */
    private val players = Collections.synchronizedList(mutableListOf<ShadowMediaPlayer>())

    /**
     * Registered before each test, so every player created during the test is recorded.
     */
    @Before
    fun listenToPlayers() = ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }

    /** Veces que ha sonado un efecto (reproductores de ese recurso que llegaron a arrancar). */
    private fun timesPlayed(resId: Int): Int {
        // The player's data source is compared by equality with one built from the raw resource
        // Uri.
        val source = DataSource.toDataSource("android.resource://com.obberex.mathapp/$resId")
        return synchronized(players) {
            // Players that started and then completed or were released still count as one play
            // each.
            players.count { it.dataSource == source && it.state in setOf(State.STARTED, State.PLAYBACK_COMPLETED, State.END) }
        }
    }

    /** Pregunta de test: la opción "8" es la buena. */
    private fun testProblem(topic: Topic) = ProblemFormState(
        title = "Cubo", description = "¿Cuánto es 2 al cubo?", type = ProblemType.TEST, course = topic.course, topic = topic,
        testOptions = listOf(TestOption(1, "6"), TestOption(2, "8", isCorrect = true))
    )

    /** Pregunta de respuesta escrita: la respuesta es "7". */
    private fun inputProblem(topic: Topic) = ProblemFormState(
        title = "Raíz", description = "Raíz cuadrada de 49", type = ProblemType.INPUT, course = topic.course, topic = topic,
        expectedAnswer = "7"
    )

    /** Un profesor guarda los problemas con el banco de problemas y tiene a Ana en su clase. */
    private fun teacherWithProblems(vararg problems: ProblemFormState) {
        val teacher = createAccount("profe@gmail.com", "Pablo Profe", "PROFESOR")
        val student = createAccount("ana@gmail.com", "Ana Alumna", "ALUMNO")
        docRef("usuarios/$teacher/students/$student").set(mapOf("uid" to student, "name" to "Ana Alumna"))
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        problems.forEach { runBlocking { ProblemRepository().registerProblem(it, teacher, resolver) } }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun openMenu(prefix: String) {
        signInThroughUi(prefix)
        waitForText("MiniGame")
        click("MiniGame")
        waitForText("Dificultad normal")
    }

    /** Abre la sala actual y responde su problema (de test o escrito); vuelve a las salas. */
    private fun playCurrentRoom(correct: Boolean, toggleMusic: Boolean = false) {
        // Counts plays of the expected sound before answering, so the later wait needs exactly one
        // new play.
        val sound = if (correct) R.raw.sucesssound else R.raw.failedsound
        val played = timesPlayed(sound)
        compose.onNodeWithContentDescription("Nivel Actual").performClick()
        // The button that appears tells the kind: "Comprobar Respuesta" for test problems,
        // "Validar Respuesta" for written ones.
        compose.waitUntil(5000) { exists("Comprobar Respuesta") || exists("Validar Respuesta") }
        // The speaker button has a different description on each of the two screens.
        if (toggleMusic) checkSpeakerButton(if (exists("Comprobar Respuesta")) "Alternar Música" else "Audio")
        if (exists("Comprobar Respuesta")) {
            click(if (correct) "8" else "6")
            click("Comprobar Respuesta")
            waitForText(if (correct) "¡Respuesta Correcta!" else "Respuesta Incorrecta. Continúa.")
            click("Siguiente Problema")
        } else {
            compose.onNode(hasSetTextAction()).performTextInput(if (correct) "7" else "5")
            click("Validar Respuesta")
            // A right written answer leads to "Completar Reto"; a wrong one leads to "Volver al
            // Mapa".
            waitForText(if (correct) "Completar Reto" else "Volver al Mapa")
            click(if (correct) "Completar Reto" else "Volver al Mapa")
        }
        compose.waitUntil(5000) { timesPlayed(sound) == played + 1 }
        waitForText("Progreso", substring = true)
    }

    /**
     * Searches the unmerged tree and returns false rather than failing when nothing matches.
     */
    private fun exists(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** La música suena en la pantalla del problema; el altavoz la para y la vuelve a poner. */
    private fun checkSpeakerButton(description: String) {
        // Music has to be playing first; one click must turn off `isMusicEnabled` and stop
        // playback, and a second click must start it again.
        compose.waitUntil(5000) { musicPlaying() }
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
        assertFalse(MusicManager.isMusicEnabled.value)
        assertFalse(musicPlaying())
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitUntil(5000) { musicPlaying() }
    }

    private fun musicPlaying(): Boolean {
        // A null player counts as not playing.
        val field = MusicManager::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
        return (field.get(MusicManager) as MediaPlayer?)?.isPlaying == true
    }

    @Test
    fun studentWinsAGameAndSeesItInTheProfile() {
        // Two problems are in Potencias and one in Notación; only the Potencias topic is chosen,
        // so progress starts at "0 / 2".
        teacherWithProblems(testProblem(Topic.ESO3_POTENCIAS), inputProblem(Topic.ESO3_POTENCIAS), testProblem(Topic.ESO3_NOTACION))
        openMenu("ana")
        assertFalse("la música solo suena en el juego", musicPlaying())

        // Tutorial de 9 pasos
        click("❓\uFE0F")
        waitForText("¡Bienvenido, Joven Aspirante!", substring = true)
        // The opening step plus eight "Siguiente" clicks reach the ninth and last step.
        repeat(8) { click("Siguiente ▶") }
        waitForText("¡Que los Algoritmos te Guíen!", substring = true)
        click("Empezar ▶")
        compose.waitUntil(5000) { !exists("Empezar ▶") }

        click("Dificultad normal")
        click("ESO_3")
        click("ESO3_POTENCIAS")
        click("Supervivencia")
        waitForText("Progreso: 0 / 2")
        // Survival mode shows three lives.
        assertEquals(3, compose.onAllNodes(hasContentDescriptionStartingWith("Vida")).fetchSemanticsNodes().size)

        playCurrentRoom(correct = false)
        compose.onNodeWithContentDescription("Fallado").assertExists()
        playCurrentRoom(correct = true, toggleMusic = true)
        // After one wrong room and one right room, the game ends in victory at "Progreso: 1 / 2".
        waitForText("¡ENHORABUENA!")
        assertTrue(exists("Progreso: 1 / 2"))

        click("Volver al menú")
        waitForText("Dificultad normal")
        assertFalse(musicPlaying())
        click("Mi Perfil")
        waitForText("Potencias y Radicales")
        // The history counts both rooms: one hit and one miss.
        waitForText("1 aciertos · 1 fallos", substring = true)
        compose.onNodeWithText("Victoria").performScrollTo().performClick()
        waitForText("¡Scape Room superado!")
    }

    @Test
    fun chaosModeLosesAtNoLivesAndShowsTheCourseInTheHistory() {
        // Three 3º topics and one 4º topic; chaos mode for 3º picks up only the three 3º problems,
        // giving "0 / 3".
        teacherWithProblems(
            testProblem(Topic.ESO3_POTENCIAS), testProblem(Topic.ESO3_FRACCIONES),
            testProblem(Topic.ESO3_SISTEMAS), testProblem(Topic.ESO4_LOGARITMOS)
        )
        openMenu("ana")
        click("Dificultad normal")
        click("ESO_3")
        click("Modo Caos: 3º de la ESO")
        waitForText("Progreso: 0 / 3")

        // Three wrong answers end the game with "¡HAS PERDIDO!".
        repeat(3) { playCurrentRoom(correct = false) }
        waitForText("¡HAS PERDIDO!")
        compose.onNodeWithText("0 de 3 problemas acertados.").assertExists()
        click("Volver al menú principal")
        waitForText("Dificultad normal")

        click("Mi Perfil")
        waitForText("Modo Caos: 3º de la ESO")
        compose.onNodeWithText("Derrota").assertExists()
        compose.onNodeWithText("Modo Caos: 3º de la ESO").performScrollTo().performClick()
        waitForText("Scape Room no superado")
        compose.onNodeWithText("Resultados por tema").performScrollTo().assertExists()
    }

    @Test
    fun teacherGetsTheMessageForAnEmptyTopicAndPlaysReviewWithoutLives() {
        // Only Potencias has a problem, so the Notación topic chosen next is empty.
        teacherWithProblems(inputProblem(Topic.ESO3_POTENCIAS))
        openMenu("profe")
        click("Dificultad normal")
        click("ESO_3")
        click("ESO3_NOTACION")
        click("Repaso")
        waitForText("No hay problemas disponibles para este tema.")
        compose.onNodeWithContentDescription("Volver").performClick()

        waitForText("ESO_3")
        click("ESO_3")
        click("ESO3_POTENCIAS")
        click("Repaso")
        waitForText("Progreso: 0 / 1")
        // Review mode shows no lives, and even a wrong answer ends with "¡ENHORABUENA!".
        assertEquals(0, compose.onAllNodes(hasContentDescriptionStartingWith("Vida")).fetchSemanticsNodes().size)
        playCurrentRoom(correct = false)
        waitForText("¡ENHORABUENA!")
        click("Jugar otra vez")
        // "Jugar otra vez" resets progress to "0 / 1" with the first room available again.
        waitForText("Progreso: 0 / 1")
        compose.onNodeWithContentDescription("Nivel Actual").assertExists()
    }

    /**
     * Because `substring = true`, this matches any content description that contains `prefix`
     * anywhere, not only at the start.
     */
    private fun hasContentDescriptionStartingWith(prefix: String) =
        androidx.compose.ui.test.hasContentDescription(prefix, substring = true)
}
