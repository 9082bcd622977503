/*
 * Wraps one preferences DataStore in typed settings. Each setting has a key, a Flow that maps
 * every snapshot to a value with a fixed fallback, a suspend getter that reads that Flow once with
 * first(), and a suspend setter that writes the key in its own edit transaction. Readers never get
 * null, because a missing value falls back to a default. Onboarding and initial-setup state span
 * three keys, and initialSetupCompleted reads them together so that an onboarding flag stored
 * without a version still counts as finished setup.
 */
package com.pelbevex.erp.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.pelbevex.erp.core.network.EndpointPolicy
import com.pelbevex.erp.core.security.AppLockPolicy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {
    /**
     * Each string is the name the value is persisted under, so renaming one leaves the existing
     * entry unread and the setting back at its default.
     */
    internal val baseUrlKey = stringPreferencesKey("api_base_url")
    private val aiModeKey = stringPreferencesKey("ai_mode")
    internal val appearanceKey = stringPreferencesKey("appearance")
    private val blockScreenCaptureKey = booleanPreferencesKey("block_screen_capture")
    private val appLockEnabledKey = booleanPreferencesKey("app_lock_enabled")
    private val appLockTimeoutSecondsKey = intPreferencesKey("app_lock_timeout_seconds")
    private val faceLockEnabledKey = booleanPreferencesKey("face_lock_enabled")
    internal val faceVerifyPasswordChangeKey = booleanPreferencesKey("face_verify_password_change")
    internal val faceVerifySensitiveOperationsKey = booleanPreferencesKey("face_verify_sensitive_operations")
    internal val onboardingCompletedKey = booleanPreferencesKey("onboarding_completed_v77_compose")
    /**
     * Only setOnboardingCompleted writes this key. It sets it to CURRENT_ONBOARDING_VERSION on
     * completion and removes it on reset, and initialSetupCompleted reads its absence as 0.
     */
    internal val onboardingVersionKey = intPreferencesKey("onboarding_version")
    private val initialSetupCompletedKey = booleanPreferencesKey("initial_setup_completed")

    // إعداد رابط الخادم يتطلب إدخالاً صريحاً من المستخدم.
    internal val defaultBaseUrl = ""
    internal val languageKey = stringPreferencesKey("app_language")
    internal val voiceLanguageKey = stringPreferencesKey("voice_language")
    internal val notificationCodexKey = booleanPreferencesKey("notification_codex")
    private val notificationResponsesKey = booleanPreferencesKey("notification_responses")
    private val notificationUsageKey = booleanPreferencesKey("notification_usage")
    private val notificationMarketingKey = booleanPreferencesKey("notification_marketing")
    private val notificationGroupChatsKey = booleanPreferencesKey("notification_group_chats")
    private val notificationHealthKey = booleanPreferencesKey("notification_health")
    private val notificationProjectsKey = booleanPreferencesKey("notification_projects")
    private val notificationTasksKey = booleanPreferencesKey("notification_tasks")
    private val notificationCustomModelsKey = booleanPreferencesKey("notification_custom_models")
    internal val remoteControlKey = booleanPreferencesKey("remote_control_enabled")
    internal val storageAutoCleanupKey = booleanPreferencesKey("storage_auto_cleanup")
    internal val dataDiagnosticsKey = booleanPreferencesKey("data_diagnostics_enabled")

    companion object {
        // Any stored version above 0 makes initialSetupCompleted ignore the onboarding flag, so
        // raising this constant does not change that result.
        const val CURRENT_ONBOARDING_VERSION = 1

        // Maps a display label to a language tag, and the label must match exactly, including
        // script and accents. Any other label returns null, so callers need their own fallback.
        // For example, "Filipino" gives the three-letter tag "fil", while "filipino" gives null.
        fun speechTag(label: String): String? = when (label) {
            "English" -> "en"
            "العربية" -> "ar"
            "Français" -> "fr"
            "Español" -> "es"
            "Türkçe" -> "tr"
            "Filipino" -> "fil"
            "हिन्दी" -> "hi"
            else -> null
        }
    }

    /**
     * Every Flow here maps the whole DataStore snapshot, so it emits again whenever any key
     * changes, even when its own value is the same. Add distinctUntilChanged where a collector
     * must react only to real changes.
     */
    val baseUrlFlow: Flow<String> = context.dataStore.data.map { prefs -> prefs[baseUrlKey] ?: defaultBaseUrl }
    val aiModeFlow: Flow<AiMode> = context.dataStore.data.map { AiMode.PELBEVEX_PRIVATE }
    /**
     * Matches the stored enum name. A missing key, or a name that matches no constant, falls back
     * to the first declared AppAppearance, so reordering the enum changes the default.
     */
    val appearanceFlow: Flow<AppAppearance> = context.dataStore.data.map { prefs ->
        AppAppearance.values().firstOrNull { it.name == prefs[appearanceKey] } ?: AppAppearance.values().first()
    }
    val blockScreenCaptureFlow: Flow<Boolean> = context.dataStore.data.map { false }
    val appLockEnabledFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[appLockEnabledKey] ?: false }
    /**
     * An absent timeout goes in as 0 and passes through the same normalizeTimeoutSeconds the
     * setter uses, so stored and default values follow one rule.
     */
    val appLockTimeoutSecondsFlow: Flow<Int> = context.dataStore.data.map { prefs ->
        AppLockPolicy.normalizeTimeoutSeconds(prefs[appLockTimeoutSecondsKey] ?: 0)
    }
    val faceLockEnabledFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[faceLockEnabledKey] ?: false }
    val faceVerifyPasswordChangeFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[faceVerifyPasswordChangeKey] ?: false }
    val faceVerifySensitiveOperationsFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[faceVerifySensitiveOperationsKey] ?: false }
    val onboardingCompletedFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[onboardingCompletedKey] ?: false }
    /**
     * Uses the same fallback as appearance: an unknown or missing name resolves to the first
     * AppLanguage constant.
     */
    val languageFlow: Flow<AppLanguage> = context.dataStore.data.map { prefs ->
        AppLanguage.values().firstOrNull { it.name == prefs[languageKey] } ?: AppLanguage.values().first()
    }
    val voiceLanguageFlow: Flow<String> = context.dataStore.data.map { prefs -> prefs[voiceLanguageKey] ?: "" }
    /**
     * Notification toggles default to on when never set, except marketing, which defaults to off.
     * Only a setter call stores an explicit value.
     */
    val notificationCodexFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[notificationCodexKey] ?: true }
    val notificationResponsesFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[notificationResponsesKey] ?: true }
    val notificationUsageFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[notificationUsageKey] ?: true }
    val notificationMarketingFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[notificationMarketingKey] ?: false }
    val notificationGroupChatsFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[notificationGroupChatsKey] ?: true }
    val notificationHealthFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[notificationHealthKey] ?: true }
    val notificationProjectsFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[notificationProjectsKey] ?: true }
    val notificationTasksFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[notificationTasksKey] ?: true }
    val notificationCustomModelsFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[notificationCustomModelsKey] ?: true }
    val remoteControlFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[remoteControlKey] ?: false }
    val storageAutoCleanupFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[storageAutoCleanupKey] ?: false }
    val dataDiagnosticsFlow: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[dataDiagnosticsKey] ?: false }

    /**
     * Each getter returns a one-time snapshot taken from the first emission. It suspends until
     * DataStore has data and does not follow later changes, so long-lived consumers should collect
     * the Flow instead.
     */
    suspend fun baseUrl(): String = baseUrlFlow.first()
    suspend fun aiMode(): AiMode = aiModeFlow.first()
    suspend fun appearance(): AppAppearance = appearanceFlow.first()
    suspend fun blockScreenCapture(): Boolean = blockScreenCaptureFlow.first()
    suspend fun appLockEnabled(): Boolean = appLockEnabledFlow.first()
    suspend fun appLockTimeoutSeconds(): Int = appLockTimeoutSecondsFlow.first()
    suspend fun faceLockEnabled(): Boolean = faceLockEnabledFlow.first()
    suspend fun faceVerifyPasswordChange(): Boolean = faceVerifyPasswordChangeFlow.first()
    suspend fun faceVerifySensitiveOperations(): Boolean = faceVerifySensitiveOperationsFlow.first()
    suspend fun onboardingCompleted(): Boolean = onboardingCompletedFlow.first()
    /**
     * Reads a single snapshot, so all three keys it checks come from the same stored state.
     */
    suspend fun initialSetupCompleted(): Boolean {
        val prefs = context.dataStore.data.first()
        val explicit = prefs[initialSetupCompletedKey]
        // An explicit flag, true or false, always wins over the onboarding keys.
        if (explicit != null) return explicit
        val legacyCompleted = prefs[onboardingCompletedKey] == true
        // A missing version counts as 0. With onboarding_completed true and version 1, as
        // setOnboardingCompleted(true) writes, the result is false until setInitialSetupCompleted
        // is called. With onboarding_completed false, the result is false whatever the version.
        val version = prefs[onboardingVersionKey] ?: 0
        // الدفعة السابقة قد تكون حفظت onboarding_completed بلا onboarding_version؛ تُعتبر هذه الحالة إعداداً أولياً مكتملاً.
        return legacyCompleted && version <= 0
    }
    suspend fun language(): AppLanguage = languageFlow.first()
    suspend fun voiceLanguage(): String = voiceLanguageFlow.first()
    suspend fun remoteControl(): Boolean = remoteControlFlow.first()
    suspend fun storageAutoCleanup(): Boolean = storageAutoCleanupFlow.first()
    suspend fun dataDiagnostics(): Boolean = dataDiagnosticsFlow.first()

    /**
     * Stores the output of EndpointPolicy.normalize rather than the raw input, so baseUrlFlow
     * yields the normalized form. If normalize throws, edit is never reached and nothing is
     * written.
     */
    suspend fun setBaseUrl(value: String) {
        val normalized = EndpointPolicy.normalize(value)
        context.dataStore.edit { it[baseUrlKey] = normalized }
    }
    // يُفرض وضع PELBEVEX الخاص دائماً بغض النظر عن القيمة المُمررة.
    suspend fun setAiMode(mode: AiMode) { context.dataStore.edit { it[aiModeKey] = "PELBEVEX_PRIVATE" } }

    /**
     * Persists the enum name, which appearanceFlow matches back by name. Renaming a constant makes
     * saved choices fall back to the first constant.
     */
    suspend fun setAppearance(value: AppAppearance) { context.dataStore.edit { it[appearanceKey] = value.name } }
    // حظر لقطات الشاشة يُحفظ دائماً معطلاً.
    suspend fun setBlockScreenCapture(value: Boolean) { context.dataStore.edit { it[blockScreenCaptureKey] = false } }
    suspend fun setAppLockEnabled(value: Boolean) { context.dataStore.edit { it[appLockEnabledKey] = value } }
    /**
     * Normalizes before storing, so the persisted int is already in the policy's form, and reading
     * it back applies the same rule again.
     */
    suspend fun setAppLockTimeoutSeconds(value: Int) { context.dataStore.edit { it[appLockTimeoutSecondsKey] = AppLockPolicy.normalizeTimeoutSeconds(value) } }
    suspend fun setFaceLockEnabled(value: Boolean) { context.dataStore.edit { it[faceLockEnabledKey] = value } }
    suspend fun setFaceVerifyPasswordChange(value: Boolean) { context.dataStore.edit { it[faceVerifyPasswordChangeKey] = value } }
    suspend fun setFaceVerifySensitiveOperations(value: Boolean) { context.dataStore.edit { it[faceVerifySensitiveOperationsKey] = value } }
    /**
     * Writes the flag and its version in one edit, so a reader never sees one updated without the
     * other.
     */
    suspend fun setOnboardingCompleted(value: Boolean) {
        context.dataStore.edit {
            it[onboardingCompletedKey] = value
            // Resetting removes the version instead of writing 0, and initialSetupCompleted reads
            // the absent key as 0 anyway.
            if (value) it[onboardingVersionKey] = CURRENT_ONBOARDING_VERSION else it.remove(onboardingVersionKey)
        }
    }
    /**
     * Once written, this flag overrides the onboarding-based result of initialSetupCompleted,
     * whether the stored value is true or false.
     */
    suspend fun setInitialSetupCompleted(value: Boolean) {
        context.dataStore.edit { it[initialSetupCompletedKey] = value }
    }
    suspend fun setLanguage(value: AppLanguage) { context.dataStore.edit { it[languageKey] = value.name } }
    /**
     * Stores the label as given, with no check against the labels that speechTag recognizes.
     */
    suspend fun setVoiceLanguage(value: String) { context.dataStore.edit { it[voiceLanguageKey] = value } }

    suspend fun setNotificationCodex(value: Boolean) { context.dataStore.edit { it[notificationCodexKey] = value } }
    suspend fun setNotificationResponses(value: Boolean) { context.dataStore.edit { it[notificationResponsesKey] = value } }
    suspend fun setNotificationUsage(value: Boolean) { context.dataStore.edit { it[notificationUsageKey] = value } }
    suspend fun setNotificationMarketing(value: Boolean) { context.dataStore.edit { it[notificationMarketingKey] = value } }
    suspend fun setNotificationGroupChats(value: Boolean) { context.dataStore.edit { it[notificationGroupChatsKey] = value } }
    suspend fun setNotificationHealth(value: Boolean) { context.dataStore.edit { it[notificationHealthKey] = value } }
    suspend fun setNotificationProjects(value: Boolean) { context.dataStore.edit { it[notificationProjectsKey] = value } }
    suspend fun setNotificationTasks(value: Boolean) { context.dataStore.edit { it[notificationTasksKey] = value } }
    suspend fun setNotificationCustomModels(value: Boolean) { context.dataStore.edit { it[notificationCustomModelsKey] = value } }

    /** Sets one notification toggle by the name the settings rows use (e.g. "groupChats"). */
    suspend fun updateNotification(name: String, value: Boolean) {
        val key = when (name) {
            "codex" -> notificationCodexKey
            "responses" -> notificationResponsesKey
            "usage" -> notificationUsageKey
            "marketing" -> notificationMarketingKey
            "groupChats" -> notificationGroupChatsKey
            "health" -> notificationHealthKey
            "projects" -> notificationProjectsKey
            "tasks" -> notificationTasksKey
            "customModels" -> notificationCustomModelsKey
            else -> throw IllegalArgumentException("Unknown notification setting: $name")
        }
        context.dataStore.edit { it[key] = value }
    }
    /**
     * Each setter is a separate edit, so changing several settings in a row causes one write and
     * one Flow emission per call.
     */
    suspend fun setRemoteControl(value: Boolean) { context.dataStore.edit { it[remoteControlKey] = value } }
    suspend fun setStorageAutoCleanup(value: Boolean) { context.dataStore.edit { it[storageAutoCleanupKey] = value } }
    suspend fun setDataDiagnostics(value: Boolean) { context.dataStore.edit { it[dataDiagnosticsKey] = value } }
}
