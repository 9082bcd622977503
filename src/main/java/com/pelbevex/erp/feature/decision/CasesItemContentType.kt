/*
 * Gives every item the same null content type, whatever the item is.
 */
package com.pelbevex.erp.feature.decision

object CasesItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
