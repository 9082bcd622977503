package com.pelbevex.erp.feature.templates

/** A page size. [heightMm] is null when the paper has no fixed height. */
data class PaperInfo(
    val key: String,
    val title: String,
    val widthMm: Float,
    val heightMm: Float?,
    val thermal: Boolean,
)
