/*
 * Holds shared, Compose-observable maps of decision cases and their string associations, keyed by
 * string.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.runtime.mutableStateMapOf

import com.pelbevex.erp.data.model.DecisionCase

object DecisionDrafts {
    val cases = mutableStateMapOf<String, DecisionCase>()

    val recordOf = mutableStateMapOf<String, String>()
}
