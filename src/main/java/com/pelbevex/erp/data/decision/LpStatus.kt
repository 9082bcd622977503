/*
 * Lists the three possible solve outcomes, each with a display title.
 */
package com.pelbevex.erp.data.decision

enum class LpStatus(val title: String) {
    OPTIMAL("حل أمثل"),
    INFEASIBLE("لا يوجد حل يحقق القيود"),
    UNBOUNDED("الهدف غير محدود"),
}
