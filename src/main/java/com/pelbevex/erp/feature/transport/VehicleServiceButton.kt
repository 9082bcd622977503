/*
 * Composable that shows a "Mark serviced" button only when due is true and renders nothing
 * otherwise. Its click handler is remembered with scope, graph, v and reload as keys, so a new
 * ServiceVehicleAction is built only when one of them changes.
 */
package com.pelbevex.erp.feature.transport

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelbevex.erp.core.AppGraph

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class VehicleServiceButton(
    val due: Boolean,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val v: JSONObject,
    val reload: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (due) {
            val onClick = remember(scope, graph, v, reload) { ServiceVehicleAction(scope, reload, graph, v) }
            TextButton(onClick = onClick) {
                Text("Mark serviced")
            }
        }
    }
}
