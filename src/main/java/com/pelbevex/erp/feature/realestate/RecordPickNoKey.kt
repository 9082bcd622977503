/*
 * Key function that always returns null, whatever it is given.
 */
package com.pelbevex.erp.feature.realestate

object RecordPickNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
