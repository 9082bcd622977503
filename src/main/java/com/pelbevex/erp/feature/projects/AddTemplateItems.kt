/*
 * Adds a template's items to a project by handing them to pmSaveItems with the anchor date and a
 * log message naming the template, and returns the snapshot that pmSaveItems produces.
 */
package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.model.PmTemplate
import com.pelbevex.erp.data.model.PmWorkspace
import com.pelbevex.erp.data.sync.NativeErpSnapshot

import java.time.LocalDate

suspend fun addTemplateItems(
                             graph: AppGraph, tenant: String, snapshot: NativeErpSnapshot, p: ErpProject, ws: PmWorkspace,
                             t: PmTemplate, anchor: LocalDate, userName: String
): NativeErpSnapshot = pmSaveItems(
    graph, tenant, snapshot, p, ws,
    t.items, anchor, userName,
    "أُضيف القالب «${t.name}»",
)
