/*
 * Names the workspace table and builds per-project keys, so " AB 12/x " becomes "pm-ab_12_x".
 */
package com.pelbevex.erp.data.model

/** Runtime table names for the project-management module. */
object PmTables {
    const val WORKSPACES = "PmWorkspaces"
    fun keyOf(projectNo: String) = "pm-" + projectNo.trim().lowercase().replace(Regex("[^a-z0-9_-]"), "_")
}
