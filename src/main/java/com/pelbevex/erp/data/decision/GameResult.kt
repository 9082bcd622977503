/*
 * Holds a solved matrix game: saddle cell, value, both mixes, security levels and pure Nash cells.
 */
package com.pelbevex.erp.data.decision

data class GameResult(
    val saddle: Pair<Int, Int>?,
    val value: Double,              // قيمة اللعبة للاعب الصفوف
    val rowMix: List<Double>,
    val colMix: List<Double>,
    val maximin: Double,
    val minimax: Double,
    val nash: List<Pair<Int, Int>>
)
