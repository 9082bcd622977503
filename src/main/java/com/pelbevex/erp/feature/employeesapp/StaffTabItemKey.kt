/*
 * Content-type lambda for staff list items that ignores its argument.
 */
package com.pelbevex.erp.feature.employeesapp

// Default content type for staff list items: always null
object StaffTabItemKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
