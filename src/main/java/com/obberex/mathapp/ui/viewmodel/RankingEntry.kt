package com.obberex.mathapp.ui.viewmodel

/**
 * score holds a total, and members defaults to empty when it is not given.
 */
data class RankingEntry(
    val name: String,           // Nome (Utilizador) ou Nome do Grupo
    val score: Int,             // Pontuação Total
    val members: List<String> = emptyList() // Lista de membros
)
