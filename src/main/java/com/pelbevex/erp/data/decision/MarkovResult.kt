package com.pelbevex.erp.data.decision

/** Result of a Markov chain analysis. */
data class MarkovResult(
    val steps: List<List<Double>>,
    val steady: List<Double>?,
    val absorbing: List<Int>,
    val absorption: Map<Int, List<Double>>,
    val stepsToAbsorb: Map<Int, Double>,
    val finalSplit: List<Double>?,
    val problems: List<String>,
)
