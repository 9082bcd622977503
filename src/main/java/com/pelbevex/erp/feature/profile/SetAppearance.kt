/*
 * Thin suspend wrapper letting profile code change appearance through the graph's settings store.
 */
package com.pelbevex.erp.feature.profile

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AppAppearance

/** Saves the chosen appearance in the app settings. */
internal suspend fun setAppearance(graph: AppGraph, a: AppAppearance) {
  graph.settings.setAppearance(a)
}
