/*
 * Turns the project's progress percent into a 0 to 1 fraction: 45 becomes 0.45, and 120 is clamped
 * to 1.
 */
package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.data.model.ProjectReportRow

internal class ProjectProgressFraction(
    private val row: ProjectReportRow,
) : () -> Float {
    override fun invoke(): Float {
        return (row.project.progressPercent / 100.0).toFloat().coerceIn(0.0f, 1.0f)
    }
}
