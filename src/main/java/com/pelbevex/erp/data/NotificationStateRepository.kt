/*
 * Keeps, per tenant, which notification ids are read and which were already published, as two
 * string sets in one DataStore. Reads take the first snapshot of the store's data. Writes merge
 * new ids inside an edit transaction. unpublished filters a batch before markPublished records it.
 */
package com.pelbevex.erp.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Persists local-only notification read and published state, namespaced by tenant.
 */
class NotificationStateRepository(private val context: Context) {
    /**
     * Both keys embed the sanitized tenant, so each tenant gets separate read and published sets.
     */
    private fun readKey(tenant: String) = stringSetPreferencesKey("read_${safeKey(tenant)}")
    private fun publishedKey(tenant: String) = stringSetPreferencesKey("published_${safeKey(tenant)}")

    suspend fun readIds(tenant: String): Set<String> =
        context.notificationDataStore.data.first()[readKey(tenant)].orEmpty()

    suspend fun markRead(tenant: String, ids: Collection<String>) {
        if (ids.isEmpty()) return
        context.notificationDataStore.edit { prefs ->
            prefs[readKey(tenant)] = prefs[readKey(tenant)].orEmpty() + ids
        }
    }

    suspend fun clearRead(tenant: String): Preferences =
        context.notificationDataStore.edit { prefs -> prefs.remove(readKey(tenant)) }

    /**
     * Returns the batch minus stored ids. Duplicates collapse, and if nothing is stored every id
     * comes back.
     */
    suspend fun unpublished(tenant: String, ids: Collection<String>): Set<String> {
        val published = context.notificationDataStore.data.first()[publishedKey(tenant)].orEmpty()
        return ids.toSet() - published
    }

    suspend fun markPublished(tenant: String, ids: Collection<String>) {
        if (ids.isEmpty()) return
        // Set plus keeps existing ids first and appends new ones, so takeLast(500) keeps the last
        // 500 in that order.
        context.notificationDataStore.edit { prefs ->
            val merged = prefs[publishedKey(tenant)].orEmpty() + ids
            // Keep the local dedupe table bounded.
            prefs[publishedKey(tenant)] = merged.toList().takeLast(500).toSet()
        }
    }

    /**
     * For example, "Acme Corp" becomes "acme_corp". Results are cut to 80 characters.
     */
    private fun safeKey(value: String): String =
        value.lowercase().replace(Regex("[^a-z0-9_-]"), "_").take(80)
}
