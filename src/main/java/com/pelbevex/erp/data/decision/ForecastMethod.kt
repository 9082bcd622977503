package com.pelbevex.erp.data.decision

/** One forecasting method's fitted values, forecast and error metrics. */
data class ForecastMethod(
    val key: String,
    val title: String,
    val fitted: List<Double?>,
    val forecast: List<Double>,
    val mae: Double,
    val rmse: Double,
    val mape: Double?,
    val parameters: String,
)
