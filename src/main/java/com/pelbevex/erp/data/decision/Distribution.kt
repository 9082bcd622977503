/*
 * Shapes a random variable can take, each with an Arabic display title.
 */
package com.pelbevex.erp.data.decision

/** شكل توزيع المتغير العشوائي. */
enum class Distribution(val title: String) {
    FIXED("ثابت"),
    UNIFORM("منتظم"),
    TRIANGULAR("مثلثي"), NORMAL("طبيعي")
}
