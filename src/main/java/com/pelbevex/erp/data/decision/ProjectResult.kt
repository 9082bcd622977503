package com.pelbevex.erp.data.decision

/** PERT/CPM result. */
data class ProjectResult(
    val timings: List<ActivityTiming>,
    val duration: Double,
    /** Std dev of the critical-path duration (drives the completion-time normal). */
    val sigma: Double,
    val criticalPath: List<String>,
    val problems: List<String>,
) {
    /** Probability of finishing within [deadline] (normal across the summed critical path). */
    fun chanceBy(deadline: Double): Double =
        if (sigma <= 0) if (deadline >= duration) 1.0 else 0.0
        else DecisionMath.normalCdf((deadline - duration) / sigma)

    /** Duration needed for `confidence` assurance. */
    fun durationFor(confidence: Double): Double = duration + DecisionMath.normalInv(confidence) * sigma
}
