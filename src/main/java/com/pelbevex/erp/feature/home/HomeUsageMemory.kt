/*
 * Persists up to ten recent search queries per tenant in private SharedPreferences, stored as one
 * string joined by a unit separator. recordSearch reads the current list through recentSearches,
 * puts the new query first and writes it back asynchronously with apply.
 */
package com.pelbevex.erp.feature.home

import android.content.Context
import android.content.SharedPreferences

class HomeUsageMemory(context: Context, tenant: String) {
  /**
   * A blank tenant becomes default, and any character other than letters, digits, underscore or
   * hyphen becomes an underscore, so shop.1 becomes shop_1.
   */
  private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
    "pelbevex_home_usage_" + tenant.ifBlank { "default" }.replace(Regex("[^A-Za-z0-9_-]"), "_"),
    Context.MODE_PRIVATE,
  )

  fun recordSearch(query: String) {
    val clean = query.trim()
    if (clean.length < 2) return
    // Dropping case-insensitive matches moves a repeated query to the front rather than storing it
    // twice.
    val next = (listOf(clean) + recentSearches().filterNot { it.equals(clean, ignoreCase = true) }).take(10)
    prefs.edit().putString("recent_searches", next.joinToString(SEP)).apply()
  }

  fun recentSearches(): List<String> =
    (prefs.getString("recent_searches", "") ?: "")
      .split(SEP)
      .filter { it.isNotBlank() }

  fun clearSearches() {
    prefs.edit().remove("recent_searches").apply()
  }

  private companion object {
    // Unit separator between stored search entries
    private const val SEP = "\u001F"
  }
}
