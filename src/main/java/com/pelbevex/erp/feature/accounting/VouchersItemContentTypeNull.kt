/*
 * Supplies a content-type function that ignores its item.
 */
package com.pelbevex.erp.feature.accounting

// Default content type for list items: always null
private class VouchersItemContentTypeNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
