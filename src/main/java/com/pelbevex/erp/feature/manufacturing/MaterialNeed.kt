/*
 * Compares a material's required quantity with the quantity available.
 */
package com.pelbevex.erp.feature.manufacturing

private data class MaterialNeed(
    val code: String, val name: String, val unit: String,
    val required: Double, val available: Double,
) {
    /**
     * Never negative: required 5 with 8 available gives 0, and required 8 with 5 available gives
     * 3.
     */
    val shortage: Double get() = (required - available).coerceAtLeast(0.0)
}
