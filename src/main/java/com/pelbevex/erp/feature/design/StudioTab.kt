/*
 * Lists the design studio's seven tabs, each with its Arabic title, in this declaration order.
 */
package com.pelbevex.erp.feature.design

/** The tabs of the design studio, each with its Arabic title. */
internal enum class StudioTab(val title: String) {
    Templates("القوالب"),
    Texts("النصوص"),
    Look("الشكل"),
    Insert("إدراج"),
    Pack("التغليف"),
    Size("المقاس"),
    Price("التسعير"),
}
