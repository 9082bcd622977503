/*
 * Turns trace fields into a party line, detail text and grouping key.
 */
package com.pelbevex.erp.feature.inventory

// Optional audit metadata, rendered as readable summary lines.
internal data class InventoryTrace(
        val direction: String = "",
        val partyKind: String = "",
        val party: String = "",
        val reason: String = "",
        val by: String = "",
        val note: String = ""
) {
    /**
     * Direction "In", blank kind, party "P" gives "In: P"; blank party gives empty.
     */
    val line: String
        get() = if (party.isBlank()) "" else listOf(direction, partyKind).filter { it.isNotBlank() }.joinToString(" ") + ": $party"
    /**
     * Non-blank reason, by and note, the first two labelled, joined by bullets.
     */
    val details: String
        get() = listOfNotNull(reason.takeIf { it.isNotBlank() }?.let { "السبب: $it" }, by.takeIf { it.isNotBlank() }?.let { "بواسطة: $it" }, note.takeIf { it.isNotBlank() }).joinToString(" • ")
    val groupKey: String
        get() = if (party.isBlank()) "" else "$partyKind|$party"
}
