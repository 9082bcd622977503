package com.pelbevex.erp.data.model

/** A single task / sub-task in the WBS. */
data class PmItem(
    val k: String,
    val name: String,
    val phase: String = "",
    /** Parent item key; empty when there is none. */
    val parent: String = "",
    val dur: Int = 0,
    val pred: List<String> = emptyList(),
    val est: Double = 0.0,
    /** Milestone flag. */
    val ms: Boolean = false,
    val progress: Double = 0.0,
    val assignee: String = "",
)
