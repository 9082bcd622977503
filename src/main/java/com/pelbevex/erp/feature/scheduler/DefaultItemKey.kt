/*
 * Key function that gives every item a null key.
 */
package com.pelbevex.erp.feature.scheduler

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
