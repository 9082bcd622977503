/*
 * Plan health states, each pairing an Arabic title with an opaque ARGB colour.
 */
package com.pelbevex.erp.data.model

/** صحة الخطة — ملوّنة (RAG). */
enum class PmHealth(val title: String, val argb: Long) {
    OnTrack("على المسار", 0xFF15803D),
    AtRisk("معرّض للخطر", 0xFFB45309),
    OffTrack("متعثر", 0xFFB91C1C),
    NotStarted("لم يبدأ", 0xFF64748B),
}
