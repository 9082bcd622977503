/*
 * Process-wide singleton state holding the last overview, its timestamp, engine results by key,
 * and the selected months or custom date range.
 */
package com.pelbevex.erp.feature.engines

import org.json.JSONObject
import java.time.LocalDate

// ذاكرة في الذاكرة المؤقتة للصفحة: تبقى طوال جلسة التطبيق وتُفقد عند إغلاقه.
object EnginesMemory {
    var overview: JSONObject? = null
    var overviewAt: String = ""
    val results: MutableMap<String, JSONObject> = mutableMapOf()
    var months: Int = 12
    var range: Pair<LocalDate, LocalDate>? = null
}
