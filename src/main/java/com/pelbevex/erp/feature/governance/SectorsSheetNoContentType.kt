/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.pelbevex.erp.feature.governance

object SectorsSheetNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
