package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.model.PmAnalysis
import com.pelbevex.erp.data.model.PmSchedule
import com.pelbevex.erp.data.model.PmWorkspace

/** Snapshot of a project + its loaded workspace + computed analysis for the portfolio. */
internal data class PortfolioRow(
    val project: ErpProject,
    val ws: PmWorkspace,
    val schedule: PmSchedule,
    val analysis: PmAnalysis,
)
