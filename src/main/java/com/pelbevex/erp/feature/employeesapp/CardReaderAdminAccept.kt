/*
 * Turns one pending entry's accept action into a no-argument click handler for a button.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CardReaderAdminAccept(
    private val r: JSONObject,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val message: MutableState<String>,
    private val reload: MutableIntState,
) : Function0<Unit> {
    /**
     * Reads the entry's id field and calls cardReaderAdminDecide with true; CardReaderAdminReject
     * takes the same path with false.
     */
    override fun invoke() = cardReaderAdminDecide(scope, graph, message, reload, r.optString("id"), true)
}
