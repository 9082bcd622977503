/*
 * Immutable record describing one admin tool, with its tint held as a Long.
 */
package com.pelbevex.erp.domain.admintools

data class AdminTool(
    val key: String,
    val group: String,
    val title: String,
    val summary: String,
    val brief: String,
    /** Tint colour value. */
    val tint: Long,
)
