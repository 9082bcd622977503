package com.pelbevex.erp.feature.templates

import androidx.compose.ui.graphics.vector.ImageVector

/** A buildable document type. */
data class DocInfo(
    val type: String,
    val english: String,
    val kind: DocKind,
    val icon: ImageVector,
    val tint: Long,
    val party: String,
    val partyEn: String,
    val paper: String,
    val columns: List<String>,
    val suggestions: List<String>,
)
