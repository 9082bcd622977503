/*
 * Pairs a role and its display text with a duplicate-free set of permission strings.
 */
package com.pelbevex.erp.feature.admin

internal data class RolePreset(
    val role: String,
    val title: String,
    val description: String,
    val permissions: Set<String>,
)
