/*
 * Maps any item to null, so no item gets its own value.
 */
package com.pelbevex.erp.feature.employeesapp

/** دالةٌ افتراضيّة لعناصر القائمة الكسولة تُعيد null دائمًا. */
object NullItemKeyFunction : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
