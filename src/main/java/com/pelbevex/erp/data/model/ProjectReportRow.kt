/*
 * Holds one project's cost and task totals, with variance as planned minus actual cost.
 */
package com.pelbevex.erp.data.model

data class ProjectReportRow(
    val project: ErpProject,
    val actualCost: Double,
    val variance: Double,
    val tasks: Int,
    val completedTasks: Int,
    val overdueTasks: Int
)
