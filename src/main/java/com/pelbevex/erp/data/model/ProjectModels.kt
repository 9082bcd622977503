/*
 * Builds one report row per project from the tasks and costs whose project number matches it,
 * ignoring case, and orders the rows by project name, or by number when the name is blank.
 */
package com.pelbevex.erp.data.model

fun projectReportRows(
    projects: List<ErpProject>,
    tasks: List<ErpProjectTask>,
    costs: List<ErpProjectCost>
): List<ProjectReportRow> = projects.map { project ->
    val projectTasks = tasks.filter { it.projectNo.equals(project.projectNo, true) }
    val projectCosts = costs.filter { it.projectNo.equals(project.projectNo, true) }.sumOf { it.amount }
    // Variance is planned minus actual cost, so planned 1000 against costs 1200 gives -200. A task
    // counts as completed when its status holds the fixed word or its progress reaches 100.
    ProjectReportRow(
        project = project,
        actualCost = projectCosts,
        variance = project.plannedCost - projectCosts,
        tasks = projectTasks.size,
        completedTasks = projectTasks.count { it.status.contains("مكتمل", true) || it.progressPercent >= 100.0 },
        overdueTasks = projectTasks.count { it.isOverdue }
    )
}.sortedBy { it.project.projectName.ifBlank { it.project.projectNo } }
