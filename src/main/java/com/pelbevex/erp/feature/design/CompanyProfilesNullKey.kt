/*
 * Key function that ignores its item and always returns null.
 */
package com.pelbevex.erp.feature.design

object CompanyProfilesNullKey: Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
