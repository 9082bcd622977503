/*
 * Provides the preferences DataStore that holds the tenant read and published sets, as a Context
 * extension.
 */
@file:JvmName("NotificationStateRepositoryKt")

package com.pelbevex.erp.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.notificationDataStore by preferencesDataStore(name = "pelbevex_notification_state")
