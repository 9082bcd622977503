/*
 * Holds one platform's data and derives its host and a stable key from the stored URL.
 */
package com.pelbevex.erp.data.model

/** منصة واحدة: دولتها + مجموعتها + لون مميّز للأيقونة. */
data class GovernancePlatform(
    val country: String,   // رمز الدولة
    val group: String,     // services | labour | commerce | tax | ministries | authorities
    val arabicName: String,
    val englishName: String,
    val url: String,       // https://…
    val color: Long,       // ARGB لون الأيقونة
    val purpose: String
) {
    val host: String get() = url.removePrefix("https://").removePrefix("http://").substringBefore('/')
    /** مفتاح ثابت للمنصة: الدولة والرابط. */
    val id: String get() = "$country:$url"
}
