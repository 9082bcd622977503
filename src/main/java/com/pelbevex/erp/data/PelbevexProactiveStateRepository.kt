/*
 * Limits how often proactive AI insights reach each tenant, using a preferences DataStore.
 * eligible rejects an insight if its category is muted or if its cooldown since the last publish
 * has not passed. markPublished records the publish times that this cooldown reads, and
 * muteCategory and isCategoryMuted manage timed mutes per category. Keys are built from hashed
 * tenant, id and category strings.
 */
package com.pelbevex.erp.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.pelbevex.erp.ai.PelbevexProactiveAiEngine
import kotlinx.coroutines.flow.first

class PelbevexProactiveStateRepository(private val context: Context) {
    suspend fun eligible(
        tenant: String,
        insight: PelbevexProactiveAiEngine.Insight,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        if (tenant.isBlank()) return false
        val prefs = context.proactiveAiDataStore.data.first()
        val mutedUntil = prefs[categoryMuteKey(tenant, insight.category)] ?: 0L
        if (mutedUntil > nowMs) return false
        val last = prefs[lastPublishedKey(tenant, insight.id)] ?: 0L
        // Example: a cooldownHours of 6 gives 6 × 3,600,000 = 21,600,000 ms.
        val cooldownMs = insight.priority.cooldownHours * 60L * 60L * 1000L
        // An insight never published reads as 0, so it passes once nowMs is at least the cooldown
        // length.
        return nowMs - last >= cooldownMs
    }

    suspend fun markPublished(
        tenant: String,
        insights: Collection<PelbevexProactiveAiEngine.Insight>,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // Every insight in the batch gets the same timestamp, written in one edit.
        if (tenant.isBlank() || insights.isEmpty()) return
        context.proactiveAiDataStore.edit { prefs ->
            insights.forEach { insight -> prefs[lastPublishedKey(tenant, insight.id)] = nowMs }
        }
    }

    suspend fun muteCategory(tenant: String, category: String, hours: Int = 24) {
        if (tenant.isBlank() || category.isBlank()) return
        // Clamped to one hour through one week, so 0 becomes 1 and 500 becomes 168.
        val safeHours = hours.coerceIn(1, 168)
        val until = System.currentTimeMillis() + safeHours * 60L * 60L * 1000L
        context.proactiveAiDataStore.edit { prefs -> prefs[categoryMuteKey(tenant, category)] = until }
    }

    suspend fun isCategoryMuted(tenant: String, category: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (tenant.isBlank() || category.isBlank()) return false
        val prefs = context.proactiveAiDataStore.data.first()
        val until = prefs[categoryMuteKey(tenant, category)] ?: 0L
        return until > nowMs
    }

    private fun lastPublishedKey(tenant: String, id: String) =
        longPreferencesKey("last_${token(tenant)}_${token(id)}")

    private fun categoryMuteKey(tenant: String, category: String) =
        longPreferencesKey("mute_${token(tenant)}_${token(category)}")

    /**
     * Keys hold the hex hash code, so strings with equal hash codes share one entry.
     */
    private fun token(value: String): String = Integer.toHexString(value.hashCode())
}
