/*
 * Matcher outcome: Found sets product, Similar lists scored candidates, New leaves both empty.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.Product

/** نتيجة مغايرة صنف في الطلب باخر الاصناف: معروف بالكود، شبيه، أو جديد. */
data class ItemMatch(
    val kind: Kind,
    val product: Product?,
    val candidates: List<Pair<Product, Double>>,
) {
    enum class Kind { Found, Similar, New }
}
