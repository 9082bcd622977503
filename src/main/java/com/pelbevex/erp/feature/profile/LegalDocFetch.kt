package com.pelbevex.erp.feature.profile

import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

/** Fetch a legal document from the backend; null on any failure. */
internal suspend fun fetchLegalDoc(graph: AppGraph, doc: WebDoc): JSONObject? =
    runCatching { graph.apiClient.get("/api/v1/legal/${doc.slug}", false).body }.getOrNull()
