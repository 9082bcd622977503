/*
 * Turns an item key function into an index-based one: items[index] is fetched and passed to key,
 * and an out-of-range index throws.
 */
package com.pelbevex.erp.feature.design

class CompanyProfilesItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
): Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return key.invoke(
            items[index],
        )
    }
}
