/*
 * Builds the app's shared dependency graph eagerly when AppGraph is constructed. Properties
 * initialize in declaration order, and each one takes earlier properties as constructor arguments,
 * so settings, the endpoint resolver and ApiClient come first and everything else wraps them.
 * Objects handed to several consumers, such as the token vault, device identity and the on-device
 * AI provider, share their state across the app.
 */
package com.pelbevex.erp.core

import android.content.Context

import com.pelbevex.erp.ai.AiProvider
import com.pelbevex.erp.ai.PelbevexAiGateway
import com.pelbevex.erp.ai.PelbevexLiveClient
import com.pelbevex.erp.ai.PelbevexLiveTalkClient
import com.pelbevex.erp.ai.PelbevexNativeAiProvider
import com.pelbevex.erp.ai.PelbevexVoiceCoreClient
import com.pelbevex.erp.ai.ConversationalActionBridge
import com.pelbevex.erp.ai.LocalErpAiContextProvider
import com.pelbevex.erp.ai.LocalOnlyAiProvider
import com.pelbevex.erp.ai.OnDeviceBusinessAiProvider
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.network.ApiEndpointResolver
import com.pelbevex.erp.core.network.PelbevexLaptopVoiceClient
import com.pelbevex.erp.core.network.RealtimeStreamingApiClient
import com.pelbevex.erp.core.notifications.SystemNotificationPublisher
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.AuthRepository
import com.pelbevex.erp.data.AutomationTaskRepository
import com.pelbevex.erp.data.PelbevexProactiveStateRepository
import com.pelbevex.erp.data.BackupRepository
import com.pelbevex.erp.data.DashboardRepository
import com.pelbevex.erp.data.MeetingsRepository
import com.pelbevex.erp.data.NotificationStateRepository
import com.pelbevex.erp.data.PlatformRepository
import com.pelbevex.erp.data.SecurityRepository
import com.pelbevex.erp.data.SettingsRepository
import com.pelbevex.erp.data.Skills
import com.pelbevex.erp.data.UserAccessRepository
import com.pelbevex.erp.data.sync.CategoryArtworkRepository
import com.pelbevex.erp.data.sync.NativeSyncRepository

class AppGraph(context: Context) {
    /**
     * Only the application context is passed on, so no object in this graph holds the Activity or
     * Service given to the constructor.
     */
    private val appContext = context.applicationContext

    val deviceIdentity = DeviceIdentity(appContext)
    val tokenVault = TokenVault(appContext)
    val settings = SettingsRepository(appContext)
    /**
     * Reads settings, so it must follow them; ApiClient and the streaming, voice and meetings
     * clients all share this one resolver.
     */
    val apiEndpointResolver = ApiEndpointResolver(appContext, settings)
    val apiClient = ApiClient(settings, tokenVault, deviceIdentity, apiEndpointResolver)
    val realtimeStreamingApiClient = RealtimeStreamingApiClient(settings, tokenVault, apiEndpointResolver, apiClient)
    val laptopVoiceClient = PelbevexLaptopVoiceClient(settings, tokenVault, apiEndpointResolver, apiClient)
    /**
     * Must stay declared before the voice core client and the AI providers, which receive it as a
     * constructor argument.
     */
    val authRepository = AuthRepository(appContext, apiClient, tokenVault, deviceIdentity)
    val voiceCoreClient = PelbevexVoiceCoreClient(settings, tokenVault, apiEndpointResolver, apiClient, deviceIdentity, authRepository)
    val securityRepository = SecurityRepository(apiClient, tokenVault, deviceIdentity)
    val backupRepository = BackupRepository(apiClient)
    val dashboardRepository = DashboardRepository(apiClient)
    val categoryArtworkRepository = CategoryArtworkRepository(appContext, apiClient)
    /**
     * Needs categoryArtworkRepository, declared just above; the on-device AI and ERP context
     * providers read from this sync repository.
     */
    val nativeSyncRepository = NativeSyncRepository(appContext, apiClient, deviceIdentity, categoryArtworkRepository)
    val notificationState = NotificationStateRepository(appContext)
    val proactiveAiState = PelbevexProactiveStateRepository(appContext)
    val systemNotifications = com.pelbevex.erp.core.notifications.SystemNotificationPublisher(appContext)
    val platformRepository = PlatformRepository(apiClient)
    val automationTasks = AutomationTaskRepository(appContext)
    /**
     * Skills.init runs once per graph, as a side effect of construction, between the automation
     * and meetings repositories.
     */
    private val skillsReady = Skills.init(appContext)
    val meetingsRepository = MeetingsRepository(apiClient, settings, apiEndpointResolver, deviceIdentity)
    val userAccessRepository = UserAccessRepository(apiClient)

    // The realtime voice gateway uses the on-device business AI alone; the typed
    // assistant combines it with the laptop provider and the local ERP context.
    private val onDeviceBusinessAi = com.pelbevex.erp.ai.OnDeviceBusinessAiProvider(
        appContext,
        authRepository,
        nativeSyncRepository
    )
    private val laptopLocalAi = com.pelbevex.erp.ai.PelbevexNativeAiProvider(
        api = apiClient,
        streamingApi = realtimeStreamingApiClient,
        device = deviceIdentity,
        settings = settings,
        authRepository = authRepository
    )
    private val localErpAiContext = com.pelbevex.erp.ai.LocalErpAiContextProvider(authRepository, nativeSyncRepository)
    val realtimeVoiceLocalAiGateway = PelbevexAiGateway(onDeviceBusinessAi)
    /**
     * This is the same object as laptopLocalAi, exposed with its concrete type, so the typed
     * assistant and voice streaming share one provider.
     */
    val realtimeVoiceStreamingAiProvider: PelbevexNativeAiProvider = laptopLocalAi
    /**
     * Wraps the same onDeviceBusinessAi instance used by realtimeVoiceLocalAiGateway, so both
     * gateways share that provider's state.
     */
    val aiGateway = PelbevexAiGateway(
        com.pelbevex.erp.ai.LocalOnlyAiProvider(
            onDevice = onDeviceBusinessAi,
            laptopLocal = laptopLocalAi,
            localContext = localErpAiContext
        )
    )
    val conversationalActionBridge = ConversationalActionBridge(apiClient, deviceIdentity)
    val liveClient = PelbevexLiveClient(apiClient)
    val liveTalkClient = PelbevexLiveTalkClient(apiClient, realtimeStreamingApiClient, deviceIdentity, authRepository)
}
