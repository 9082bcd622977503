/*
 * Wraps a nullable report-building function in Compose state, so composables that read build
 * recompose when a screen installs or clears it.
 */
package com.pelbevex.erp.feature.finance

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.report.PelbevexReport

/**
 * Holds the screen's report builder in Compose state so that export/share actions can reach it.
 */
class FinSink {
    private val buildState = mutableStateOf<(() -> PelbevexReport)?>(null)
    var build: (() -> PelbevexReport)?
        get() = buildState.value
        set(value) { buildState.value = value }
}
