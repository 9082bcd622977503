/*
 * Declares the single DataStore, pelbevex_proactive_ai_state, that the repository reads and writes.
 */
@file:JvmName("PelbevexProactiveStateRepositoryKt")

package com.pelbevex.erp.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.proactiveAiDataStore by preferencesDataStore(name = "pelbevex_proactive_ai_state")
