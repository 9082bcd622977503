/*
 * Provides the preferences DataStore behind SettingsRepository, as a Context extension.
 */
@file:JvmName("SettingsRepositoryKt")

package com.pelbevex.erp.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.dataStore by preferencesDataStore(name = "pelbevex_settings")
