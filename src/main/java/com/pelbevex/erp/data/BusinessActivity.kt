/*
 * Holds one business activity's display fields, string lists, hidden set and setup steps as one
 * immutable value.
 */
package com.pelbevex.erp.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * As a data class, its equality, hashCode and copy() cover every field, including the collections.
 */
data class BusinessActivity(
    val key: String, val title: String,
    val line: String,
    val icon: ImageVector, val color: Color,
    val primary: List<String>,
    val hidden: Set<String>,
    val apps: List<String>,
    val actions: List<String>,
    val steps: List<SetupStep>,
)
