package com.pelbevex.erp.feature.transport

/** Road geometry of one leg. */
data class RoadLeg(val points: List<Pair<Double, Double>>, val meters: Double, val roads: Boolean)
