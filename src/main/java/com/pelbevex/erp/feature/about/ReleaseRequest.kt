/*
 * Posts an empty JSON body to the release endpoint and reports the outcome through the Compose
 * state holders it is given.
 */
package com.pelbevex.erp.feature.about

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph

import org.json.JSONObject

suspend fun sendRelease(
  graph: AppGraph,
  state: MutableState<JSONObject?>,
  sent: MutableState<Boolean>,
  round: MutableIntState,
  problem: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  // state is only overwritten when the post returns; on failure it keeps its old value.
  val result = runCatching { state.value = graph.apiClient.post("/api/v1/apps/release", JSONObject()).body }
  if (result.isSuccess) {
    sent.value = true
    round.intValue++
  }
  result.exceptionOrNull()?.let { problem.value = it.message }
  // Always reached, because runCatching keeps any exception from escaping.
  busy.value = false
}
