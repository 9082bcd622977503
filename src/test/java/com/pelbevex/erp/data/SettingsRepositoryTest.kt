package com.pelbevex.erp.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings (DataStore): what one start saves, the next start reads; first setup follows onboarding. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedSettingsAreReadByTheNextStart() = runBlocking {
        val first = SettingsRepository(context)
        first.setLanguage(AppLanguage.entries.last())
        first.setAppLockEnabled(true)
        first.updateNotification("groupChats", false)
        val next = SettingsRepository(context)
        assertEquals(AppLanguage.entries.last(), next.language())
        assertTrue(next.appLockEnabled())
        assertFalse(next.notificationGroupChatsFlow.first())
    }

    @Test
    fun initialSetupIsDueAfterOnboardingUntilItIsDoneButNotForAnOlderInstall() = runBlocking {
        val settings = SettingsRepository(context)
        context.dataStore.edit { it.clear() }
        // An install from before the onboarding version was kept counts as set up.
        context.dataStore.edit { it[settings.onboardingCompletedKey] = true }
        assertTrue(settings.initialSetupCompleted())
        settings.setOnboardingCompleted(true)
        assertFalse(settings.initialSetupCompleted())
        settings.setInitialSetupCompleted(true)
        assertTrue(settings.initialSetupCompleted())
    }
}
