package com.pelbevex.erp.feature.design

/**
 * Index-based adapter for a content-type function: items[index] is fetched and passed to
 * contentType, and an index outside items throws.
 */
class CompanyProfilesItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
): Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(
            items[index],
        )
    }
}
