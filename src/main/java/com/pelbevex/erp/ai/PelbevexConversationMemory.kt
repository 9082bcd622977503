/*
 * Keeps the latest query context per conversation id in a concurrent map capped at
 * maxConversations; remember merges each call into the stored state, get reads it back, and clear
 * or clearAll drop entries.
 */
package com.pelbevex.erp.ai

import java.util.concurrent.ConcurrentHashMap

class PelbevexConversationMemory(
    private val maxConversations: Int = 128
) {
    data class State(
        val intent: String?,
        val period: String,
        val comparePeriod: String? = null,
        val entityType: String? = null,
        val entityName: String? = null,
        val updatedAtMs: Long = System.currentTimeMillis()
    )

    private val states = ConcurrentHashMap<String, State>()

    fun get(conversationId: String): State? = states[conversationId]

    fun remember(
        conversationId: String,
        intent: String?,
        period: String,
        comparePeriod: String? = null,
        entityType: String? = null,
        entityName: String? = null
    ) {
        // Blank ids are never stored, so get always returns null for them.
        if (conversationId.isBlank()) return
        // Evict the least recently updated conversation when full
        if (states.size >= maxConversations && !states.containsKey(conversationId)) {
            states.entries.minByOrNull { it.value.updatedAtMs }?.let { states.remove(it.key) }
        }

        val previous = states[conversationId]
        // Null intent or entity fields keep the previous values, and a blank period keeps the
        // previous period or else becomes "current". comparePeriod is replaced outright, so
        // leaving it out clears it. updatedAtMs is renewed on every call.
        states[conversationId] = State(
            intent = intent ?: previous?.intent,
            period = period.ifBlank { previous?.period ?: "current" },
            comparePeriod = comparePeriod,
            entityType = entityType ?: previous?.entityType,
            entityName = entityName ?: previous?.entityName
        )
    }

    fun clear(conversationId: String) {
        states.remove(conversationId)
    }

    fun clearAll() {
        states.clear()
    }
}
