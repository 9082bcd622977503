/*
 * One saved admin-tools scenario: a named copy of a tool section's inputs, kept on the device and
 * shared between companies through AdminScenarios' export and import.
 */
package com.pelbevex.erp.domain.admintools

/** savedUtc is in epoch seconds; AdminScenarios.validate bounds every field. */
data class AdminScenario(
    val id: String,
    val name: String,
    val section: String,
    val mode: String,
    val savedUtc: Long,
    val inputs: Map<String, String>,
)
