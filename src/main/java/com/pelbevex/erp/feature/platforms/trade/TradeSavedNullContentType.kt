/*
 * Returns null for any argument, giving every item the same content type.
 */
package com.pelbevex.erp.feature.platforms.trade

object TradeSavedNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
