/*
 * Returns null as the content type for every item, so all items share one type.
 */
package com.pelbevex.erp.feature.employeesapp

/** Default content type: null for every item. */
object AttendanceListDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
