/*
 * Stateless singleton, so one instance serves every lazy list.
 */
package com.pelbevex.erp.feature.suppliers

// Default content type for lazy list items: none.
object NoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
