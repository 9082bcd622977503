/*
 * Lists the repeat intervals a task can use, each with a display title.
 */
package com.pelbevex.erp.data

enum class TaskRepeat(val title: String) {
    Once("مرة واحدة"),
    Hourly("كل بضع ساعات"),
    Daily("يوميًا"),
    Weekly("أسبوعيًا"),
    Monthly("شهريًا")
}
