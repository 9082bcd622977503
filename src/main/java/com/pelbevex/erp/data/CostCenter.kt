package com.pelbevex.erp.data

/**
 * A single node in the cost center tree.
 *   * [parent] — code of the parent node, or "" when there is none.
 *   * [active] — whether the cost center is active; defaults to true.
 */
data class CostCenter(
    val code: String,
    val name: String,
    val kind: String,
    val parent: String = "",
    val active: Boolean = true,
)
