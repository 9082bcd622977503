/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.pelbevex.erp.feature.profile

/** دالة ثابتة تعيد null لكل عنصر. */
object NullItemKey : (Any) -> Void? {
    override fun invoke(it: Any): Void? = null
}
