package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.model.PmItem
import com.pelbevex.erp.data.model.PmWorkspace
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate

// Saves the assistant-generated plan items through pmSaveItems, tagged with the assistant note.
suspend fun saveAssistantPlan(
    graph: AppGraph,
    tenant: String,
    snapshot: NativeErpSnapshot,
    project: ErpProject,
    workspace: PmWorkspace,
    items: List<PmItem>,
    start: LocalDate,
    userName: String,
): NativeErpSnapshot = pmSaveItems(
    graph, tenant, snapshot, project, workspace, items, start, userName,
    "\u0623\u064f\u0636\u064a\u0641\u062a \u062e\u0637\u0629 \u0627\u0644\u0645\u0633\u0627\u0639\u062f",
)
