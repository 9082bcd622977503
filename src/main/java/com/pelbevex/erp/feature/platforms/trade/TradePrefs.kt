/*
 * Keeps device-local trade state for one tenant in a private SharedPreferences file. Lists are
 * saved as one delimited string and rebuilt on every read, while sets are copied into new sets.
 * Every setter writes with apply(). The list setters enforce caps and remove duplicates, so
 * helpers like rememberSearch and markViewed only prepend.
 */
package com.pelbevex.erp.feature.platforms.trade

import android.content.Context
import android.content.SharedPreferences

/** تخزين محلي بسيط لقوائم المستخدم: مصنعي/مورّدي، المفضلة، ومجموعة المقارنة. */
class TradePrefs(context: Context, tenant: String) {
    /**
     * A blank tenant falls back to "default", so each tenant gets its own file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pelbevex_trade_" + tenant.ifBlank { "default" }, Context.MODE_PRIVATE)

    var myCompany: String
        get() = prefs.getString("myCompany", "") ?: ""
        set(value) { prefs.edit().putString("myCompany", value).apply() }

    /**
     * toSet() copies the result, because the set returned by getStringSet must not be modified.
     */
    var favorites: Set<String>
        get() = (prefs.getStringSet("favorites", emptySet()) ?: emptySet()).toSet()
        set(value) { prefs.edit().putStringSet("favorites", value).apply() }

    /**
     * Saved comma-joined and capped at the first 6 on write; blank parts are dropped on read, so
     * an empty string gives an empty list.
     */
    var compare: List<String>
        get() = (prefs.getString("compare", "") ?: "").split(',').filter { it.isNotBlank() }
        set(value) { prefs.edit().putString("compare", value.take(6).joinToString(",")).apply() }

    var recent: List<String>
        get() = (prefs.getString("recent", "") ?: "").split('\n').filter { it.isNotBlank() }
        set(value) { prefs.edit().putString("recent", value.distinct().take(8).joinToString("\n")).apply() }

    fun rememberSearch(text: String) {
        // Text shorter than two characters after trimming is ignored. A repeated search moves to
        // the front: with recent [a, b], searching b gives [b, a, b], which is saved as [b, a].
        if (text.trim().length >= 2) recent = (listOf(text.trim()) + recent)
    }

    var viewed: List<String>
        get() = (prefs.getString("viewed", "") ?: "").split(',').filter { it.isNotBlank() }
        set(value) { prefs.edit().putString("viewed", value.distinct().take(30).joinToString(",")).apply() }

    /**
     * Keeps the newest first; the setter removes duplicates and keeps 30.
     */
    fun markViewed(key: String) { viewed = listOf(key) + viewed }

    /** آخر سعر رُصد للبند في المفضلة. */
    fun favoritePrice(key: String) = prefs.getFloat("favPrice.$key", 0f).toDouble()
    fun setFavoritePrice(key: String, price: Double) {
        prefs.edit().putFloat("favPrice.$key", price.toFloat()).apply()
    }

    /** عربة الطلبات — تبقى كما هي عند الرجوع إلى التطبيق. */
    var cart: List<TradeCartLine>
        get() = (prefs.getString("cart", "") ?: "").split('\n').mapNotNull { line ->
            val p = line.split('|')
            // Lines with fewer than three fields are skipped, so an empty string gives an empty
            // cart. A bad quantity becomes 1.0, and sample is true only for "1".
            if (p.size < 3) null else TradeCartLine(p[0], p[1].toDoubleOrNull() ?: 1.0, p[2] == "1", p.getOrElse(3) { "" })
        }
        // قد يحوي المتغيّر «|» — يُبدَّل بمسافة كي لا يُفسد تسلسل البنود.
        set(value) { prefs.edit().putString("cart", value.joinToString("\n") { "${it.key}|${it.quantity}|${if (it.sample) 1 else 0}|${it.variant.replace("|", " ")}" }).apply() }

    /** آخر موعد قراءة لكل محادثة. */
    fun readAt(thread: String) = prefs.getString("read.$thread", "") ?: ""
    /**
     * Saved per thread; readAt returns "" until this is called.
     */
    fun markRead(thread: String, at: String) { prefs.edit().putString("read.$thread", at).apply() }

    /** محادثات مؤرشفة ومثبتة — حالة محلية تخص الجهاز. */
    var archived: Set<String>
        get() = (prefs.getStringSet("archived", emptySet()) ?: emptySet()).toSet()
        set(value) { prefs.edit().putStringSet("archived", value).apply() }
    var pinned: Set<String>
        get() = (prefs.getStringSet("pinned", emptySet()) ?: emptySet()).toSet()
        set(value) { prefs.edit().putStringSet("pinned", value).apply() }

    /** مصادر تتابعها. */
    var following: Set<String>
        get() = (prefs.getStringSet("following", emptySet()) ?: emptySet()).toSet()
        set(value) { prefs.edit().putStringSet("following", value).apply() }

    /** «آخر استعراض» لمركز التنبيهات. */
    var alertsSeen: String
        get() = prefs.getString("alertsSeen", "") ?: ""
        set(value) { prefs.edit().putString("alertsSeen", value).apply() }
}
