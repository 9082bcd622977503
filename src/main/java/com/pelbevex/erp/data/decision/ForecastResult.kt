package com.pelbevex.erp.data.decision

/** The methods run on one series, the selected best and its lower/upper bounds. */
data class ForecastResult(
    val methods: List<ForecastMethod>,
    val best: ForecastMethod,
    val lower: List<Double>,
    val upper: List<Double>,
)
