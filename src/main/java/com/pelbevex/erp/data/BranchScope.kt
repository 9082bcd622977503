/*
 * Checks whether a branch or warehouse value lies in the user's scope by trimming and lowercasing
 * it first, so stored keys must already be lowercase and trimmed.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.Product

// نطاق رؤية البيانات وفق الفرع / المخزن الذي يعمل عليه المستخدم.
// القيمة الفارغة تُقبل فقط إذا كان النطاق يأخذ غير المُسنَد.
data class BranchScope(
    val label: String,
    val keys: Set<String>,
    val warehouses: Set<String>,
    val takesUnassigned: Boolean,
) {
    fun has(value: String?): Boolean {
        val v = value.orEmpty().trim().lowercase()
        // For example, " Main " matches the key "main".
        return if (v.isEmpty()) takesUnassigned else v in keys
    }

    fun hasWarehouse(value: String?): Boolean {
        val v = value.orEmpty().trim().lowercase()
        return if (v.isEmpty()) takesUnassigned else v in warehouses
    }

    fun ownsProduct(p: Product): Boolean = has(p.branch)
}
