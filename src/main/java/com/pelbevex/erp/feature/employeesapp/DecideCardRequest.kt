package com.pelbevex.erp.feature.employeesapp

import com.pelbevex.erp.core.AppGraph
import org.json.JSONObject

/** البتّ في طلب إصدار بطاقة. */
internal suspend fun decideCardRequest(graph: AppGraph, id: String, approve: Boolean) =
    graph.apiClient.post(
        "/api/v1/employees-app/cards/requests/$id",
        JSONObject().put("decision", if (approve) "approve" else "decline"),
    )
