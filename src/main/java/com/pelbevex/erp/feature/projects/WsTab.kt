/*
 * Holds the fifteen workspace tabs, each pairing an Arabic title with a Material icon. Declaration
 * order fixes ordinal and the order of entries. Tasks, Costs and Reports share names with
 * ProjectTab constants, but they belong to a different type, so neither can stand in for the
 * other.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.ViewKanban
import androidx.compose.material.icons.filled.ViewTimeline
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * valueOf resolves by constant name, so renaming a constant changes lookups while editing a title
 * does not.
 */
internal enum class WsTab(val title: String, val icon: ImageVector) {
    Overview("نظرة عامة", Icons.Default.Insights),
    Tasks("المهام", Icons.Default.Checklist),
    Board("اللوحة", Icons.Default.ViewKanban),
    Gantt("جانت", Icons.Default.ViewTimeline),
    Critical("المسار الحرج", Icons.Default.Route),
    Costs("التكاليف", Icons.Default.Payments),
    /**
     * Sprints sits at ordinal 6, halfway through the list, because ordinals count from zero at
     * Overview.
     */
    Sprints("السبرنتات", Icons.Default.DirectionsRun),
    Resources("الموارد", Icons.Default.Groups),
    Risks("المخاطر", Icons.Default.Warning),
    Time("الوقت", Icons.Default.Timer),
    Changes("التغييرات والسجل", Icons.Default.History),
    Compare("المقارنة", Icons.Default.CompareArrows),
    WhatIf("ماذا لو", Icons.Default.Science),
    Assistant("المساعد", Icons.Default.AutoAwesome),
    /**
     * Reports is declared last, so it is entries.last() and has the highest ordinal, 14.
     */
    Reports("التقارير", Icons.Default.Summarize),
}
