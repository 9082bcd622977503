/*
 * A dependency on another task by id, with a link type and a lag in days, stored as a compact
 * pipe-separated string that parse reads back.
 */
package com.pelbevex.erp.data.model

/** علاقة ترابط: مهمة + نوع (FS/SS/FF/SF) + إزاحة أيام. */
data class PmDep(val id: String, val type: String = "FS", val lag: Int = 0) {

    /**
     * Default FS with zero lag is just the id, so PmDep("t1") gives "t1" and PmDep("t1","SS",2)
     * gives "t1|SS|2".
     */
    override fun toString(): String =
        if (type == "FS" && lag == 0) id else "$id|$type|$lag"

    companion object {
        val TYPES = listOf("FS", "SS", "FF", "SF")
        val TITLES = mapOf(
            "FS" to "تبدأ بعد انتهاء",
            "SS" to "تبدأ مع بداية",
            "FF" to "تنتهي مع انتهاء",
            "SF" to "تنتهي بعد بداية",
        )

        /** يحلّل الترميز المفصول بـ | أو مُعرّفاً بسيطاً. */
        fun parse(s: String): PmDep {
            val p = s.split('|')
            // An unknown or missing type falls back to FS and a non-numeric lag to 0, so
            // "t1|XX|abc" parses as t1, FS, 0.
            val type = p.getOrNull(1)?.takeIf { it in TYPES } ?: "FS"
            val lag = p.getOrNull(2)?.toIntOrNull() ?: 0
            return PmDep(p[0], type, lag)
        }
    }
}
