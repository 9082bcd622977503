/*
 * Supplies a callable that ignores its argument and always returns null.
 */
package com.pelbevex.erp.feature.admin

// Default item key: no key for any item.
object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
