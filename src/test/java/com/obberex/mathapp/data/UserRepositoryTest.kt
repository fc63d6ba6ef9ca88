/*
 * Checks how UserRepository folds saved results into a user's stats and history, starting each
 * test from a fresh Firebase state. Test results and scape-room results both go through save
 * calls. They are then read back through getUserStats, which the stats helper unwraps, and through
 * getTestDetails or getAllScapeRoomHistory. The assertions trace the arithmetic: number of games,
 * global aciertos and questions, and per-topic TopicStats built from each result's per-topic
 * breakdown.
 */
package com.obberex.mathapp.data

import com.obberex.mathapp.data.model.ScapeRoomHistoryItem
import com.obberex.mathapp.data.model.TestHistoryItem
import com.obberex.mathapp.data.model.TopicResult
import com.obberex.mathapp.data.model.TopicStats
import com.obberex.mathapp.data.model.UserStats
import com.obberex.mathapp.data.repository.Result
import com.obberex.mathapp.data.repository.UserRepository
import com.obberex.mathapp.resetFirebase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {
    private lateinit var repo: UserRepository

    @Before
    fun setUp() {
        resetFirebase()
        repo = UserRepository()
    }

    /**
     * Casting to Result.Success makes any failure result throw ClassCastException, so a failed
     * read fails the test instead of yielding default stats.
     */
    private fun stats(uid: String): UserStats = (runBlocking { repo.getUserStats(uid) } as Result.Success).data

    @Test
    fun testResultsAddUpGlobalAndPerTopicStats() = runBlocking {
        repo.saveGameResult("u1", TestHistoryItem(id = "s1", testTitulo = "T", aciertos = 3, fallos = 1, totalPreguntas = 4,
            resultadosPorTema = listOf(TopicResult("A", 2, 2), TopicResult("B", 1, 2))))
        repo.saveGameResult("u1", TestHistoryItem(id = "s2", aciertos = 1, fallos = 1, totalPreguntas = 2,
            resultadosPorTema = listOf(TopicResult("A", 1, 2))))

        val s = stats("u1")
        // Two saves give 2 games, 3+1 = 4 aciertos and 4+2 = 6 questions. Topic A adds 2+1 of 2+2,
        // while B keeps its single 1 of 2.
        assertEquals(listOf(2, 4, 6), listOf(s.totalPartidas, s.globalAciertos, s.globalTotalPreguntas))
        assertEquals(mapOf("A" to TopicStats(3, 4), "B" to TopicStats(1, 2)), s.porTemas)
        // The id passed on save is the key for getTestDetails, and the first item keeps its title.
        assertEquals("T", (repo.getTestDetails("u1", "s1") as Result.Success).data.testTitulo)
    }

    @Test
    fun scapeRoomStatsGoToThePlayedTopicOrToEachChaosTopic() = runBlocking {
        repo.saveScapeRoomResult("u1", ScapeRoomHistoryItem(temaJugado = "ESO3_POTENCIAS", aciertos = 7, fallos = 3))
        repo.saveScapeRoomResult("u1", ScapeRoomHistoryItem(temaJugado = "Modo Caos: 3º de la ESO", aciertos = 3, fallos = 2,
            aciertosPorTema = mapOf("ESO3_POTENCIAS" to 2, "ESO3_FRACCIONES" to 1),
            fallosPorTema = mapOf("ESO3_POTENCIAS" to 2, "ESO3_SISTEMAS" to 0)))

        val s = stats("u1")
        // 7+3 and 3+2 give 10 aciertos out of 15 questions across 2 games.
        assertEquals(listOf(2, 10, 15), listOf(s.totalPartidas, s.globalAciertos, s.globalTotalPreguntas))
        // Normal: 7 de 10 en su tema; caos: 2 de 4 y 1 de 1 por tema, sin entrada para el marcador ni temas vacíos
        assertEquals(mapOf("ESO3_POTENCIAS" to TopicStats(9, 14), "ESO3_FRACCIONES" to TopicStats(1, 1)), s.porTemas)
        val history = (repo.getAllScapeRoomHistory("u1") as Result.Success).data
        assertEquals(2, history.size)
        // Neither item was built with an id argument, so this checks that saving gives each one a
        // non-empty id.
        assertTrue(history.all { it.id.isNotEmpty() })
    }
}
