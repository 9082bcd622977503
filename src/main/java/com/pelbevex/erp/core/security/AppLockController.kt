/*
 * Keeps an app-wide lock state in a StateFlow. The state becomes Locked at startup, after a
 * background stay that exceeds the timeout, or on manual request. It becomes Unlocked after a
 * login, a successful BiometricPrompt, or a face verification that asks to unlock. initialize
 * reads the settings once and then mirrors them into volatile caches, so the lifecycle handlers
 * can decide without suspending; onForegrounded also re-reads them in a coroutine and may lock a
 * second time. A last-unlock timestamp blocks relocking for a short guard window. Face checks are
 * only published as a request object, and the UI that observes it must answer through
 * completeIndependentFaceVerification.
 */
package com.pelbevex.erp.core.security

import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.pelbevex.erp.core.security.face.PelbevexFaceManager
import com.pelbevex.erp.data.AuthRepository
import com.pelbevex.erp.data.SettingsRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the app-wide UI lock.
 *
 * Tracks lock state from process foreground/background events plus the lock timeout setting, runs
 * Android biometric / device-credential prompts, and publishes independent PELBEVEX face verification
 * requests through [faceVerificationRequest].
 */
class AppLockController(
    private val activity: FragmentActivity,
    private val settings: SettingsRepository,
    private val authRepository: AuthRepository,
) {
    /**
     * Holds Checking until the first coroutine in initialize resolves it, and nothing here sets
     * Checking again.
     */
    private val _state = MutableStateFlow<AppLockState>(AppLockState.Checking)
    val state: StateFlow<AppLockState> = _state.asStateFlow()

    /**
     * Public so the UI can use it directly; this class only asks it whether a face is enrolled.
     */
    val independentFace = PelbevexFaceManager(activity.applicationContext, authRepository)
    /**
     * Gives each published face request a distinct id, starting at 1 for the first request.
     */
    private val faceRequestIds = AtomicLong(0)
    /**
     * Allows at most one pending face request, with null meaning none; a non-null value rejects
     * new requests until it is completed or the user signs out.
     */
    private val _faceVerificationRequest = MutableStateFlow<IndependentFaceVerificationRequest?>(null)
    val faceVerificationRequest = _faceVerificationRequest.asStateFlow()

    // Strong Android biometrics only (fingerprint or face).
    val strongBiometricAuthenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG
    // Strong biometrics or the device credential (PIN/pattern/password).
    val allowedAuthenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or
        /**
         * authenticateWith tests the DEVICE_CREDENTIAL bit of this mask to decide whether the
         * prompt gets a cancel button.
         */
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    // Same scope as strongBiometricAuthenticators; never BIOMETRIC_WEAK.
    val biometricOnlyAuthenticators = strongBiometricAuthenticators

    /**
     * Makes a second initialize call a no-op, so the setting collectors are never registered
     * twice.
     */
    private var initialized = false
    /**
     * True while a BiometricPrompt is showing; it blocks a second prompt and stops onBackgrounded
     * from locking.
     */
    private var promptOpen = false
    /**
     * Elapsed-realtime stamp of the last background event that had a session; null makes
     * onForegrounded return at once, and every unlock path clears it.
     */
    private var backgroundedAtElapsed: Long? = null
    /**
     * 0 means no unlock has happened yet, so every guard check first requires a value above 0.
     */
    @Volatile private var lastUnlockAtElapsed: Long = 0L
    @Volatile private var faceLockPreferred = false

    /**
     * Stays false until initialize's read or a flow emission arrives, so background events before
     * then never lock.
     */
    @Volatile private var cachedLockEnabled = false

    /** Mirrors the timeout setting so [onBackgrounded] can branch synchronously. */
    @Volatile private var cachedTimeoutSeconds = 0

    /**
     * Set only while a face request is pending; clearFaceRequest drops both callbacks together
     * with the request.
     */
    private var faceSuccessCallback: (() -> Unit)? = null
    private var faceErrorCallback: ((String) -> Unit)? = null

    fun initialize(scope: CoroutineScope) {
        if (initialized) return
        initialized = true
        // Picks Locked only when the lock is enabled and a session exists; for example, lock
        // enabled while signed out gives Unlocked.
        scope.launch {
            val enabled = settings.appLockEnabled()
            cachedLockEnabled = enabled
            cachedTimeoutSeconds = settings.appLockTimeoutSeconds()
            faceLockPreferred = settings.faceLockEnabled() && independentFace.isEnrolled()
            _state.value = if (enabled && authRepository.hasSession()) AppLockState.Locked
            else AppLockState.Unlocked
        }
        // These collectors keep the caches current after later setting changes, so onBackgrounded
        // never has to suspend.
        scope.launch { settings.appLockEnabledFlow.collect { cachedLockEnabled = it } }
        scope.launch { settings.appLockTimeoutSecondsFlow.collect { cachedTimeoutSeconds = it } }
    }

    /**
     * Maps the BiometricManager status for strong biometrics or the device credential to an
     * availability whose two flags are true only on BIOMETRIC_SUCCESS; every other code gets its
     * own message or the generic one.
     */
    fun availability(): AppLockAvailability = when (
        BiometricManager.from(activity).canAuthenticate(allowedAuthenticators)
    ) {
        BiometricManager.BIOMETRIC_SUCCESS -> AppLockAvailability(true, true, "البصمة أو رمز/نمط/كلمة مرور الجهاز جاهزة")
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> AppLockAvailability(false, false, "مصادقة Android غير متاحة مؤقتًا")
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> AppLockAvailability(false, false, "لا توجد بصمة قوية أو وسيلة قفل جهاز مسجلة")
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> AppLockAvailability(false, false, "هذا الجهاز لا يوفر مصادقة Android قوية متوافقة")
        else -> AppLockAvailability(false, false, "تعذر استخدام مصادقة Android على هذا الجهاز")
    }

    /** Device availability for the strong-biometric-only gates. */
    fun biometricAvailability(): AppLockAvailability = when (
        BiometricManager.from(activity).canAuthenticate(strongBiometricAuthenticators)
    ) {
        BiometricManager.BIOMETRIC_SUCCESS -> AppLockAvailability(true, true, "البصمة/القياسات الحيوية القوية جاهزة")
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> AppLockAvailability(false, false, "القياسات الحيوية في Android غير متاحة مؤقتًا")
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> AppLockAvailability(false, false, "لا توجد بصمة أو قياسات حيوية قوية مسجلة في Android")
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> AppLockAvailability(false, false, "لا يتوفر عتاد Android حيوي قوي")
        else -> AppLockAvailability(false, false, "تعذر استخدام القياسات الحيوية القوية في Android")
    }

    /** Face lock only counts as preferred while a face is enrolled. */
    fun onFaceLockPreferenceChanged(enabled: Boolean) {
        // Enrollment is checked when the setting changes, and isFaceLockPreferred checks it again,
        // so a face removed later still reads as not preferred.
        faceLockPreferred = enabled && independentFace.isEnrolled()
    }

    fun isFaceLockPreferred(): Boolean = faceLockPreferred && independentFace.isEnrolled()

    fun isIndependentFaceEnrolled(): Boolean = independentFace.isEnrolled()

    /** Called when the whole process leaves the foreground. */
    fun onBackgrounded() {
        // Without a session nothing is recorded, so the next foreground event is ignored as well.
        if (!authRepository.hasSession()) return
        backgroundedAtElapsed = SystemClock.elapsedRealtime()
        // With an immediate timeout, leaving the app locks right away, except within the
        // post-unlock guard window.
        if (cachedLockEnabled &&
            cachedTimeoutSeconds <= 0 &&
            !promptOpen &&
            _state.value == AppLockState.Unlocked
        ) {
            val now = SystemClock.elapsedRealtime()
            // Example: unlocked at 10,000 ms and backgrounded at 11,500 gives 1,500 ≤ 2,000, so
            // the app stays unlocked; backgrounded at 12,100 it locks.
            val justUnlocked = lastUnlockAtElapsed > 0L && (now - lastUnlockAtElapsed) <= POST_UNLOCK_RELOCK_GUARD_MS
            if (!justUnlocked) _state.value = AppLockState.Locked
        }
    }

    /** Called when the process re-enters the foreground. */
    fun onForegrounded(scope: CoroutineScope) {
        // Consuming the stamp makes repeated foreground calls no-ops until the next background
        // event.
        val backgroundedAt = backgroundedAtElapsed ?: return
        backgroundedAtElapsed = null
        if (!authRepository.hasSession()) return
        val now = SystemClock.elapsedRealtime()
        val justUnlocked = lastUnlockAtElapsed > 0L && now >= lastUnlockAtElapsed &&
            (now - lastUnlockAtElapsed) <= POST_UNLOCK_RELOCK_GUARD_MS
        // The first pass uses cached values, so the lock shows immediately; the decision is left
        // to AppLockPolicy.shouldLock with the background stamp, now and the timeout.
        if (cachedLockEnabled && !justUnlocked &&
            AppLockPolicy.shouldLock(backgroundedAt, now, cachedTimeoutSeconds)
        ) {
            _state.value = AppLockState.Locked
        }
        // The second pass re-reads the settings in case the caches are stale. It can only add a
        // lock, never remove one, and it returns early when the lock is disabled, leaving the
        // first pass's result in place.
        scope.launch {
            cachedLockEnabled = settings.appLockEnabled()
            cachedTimeoutSeconds = settings.appLockTimeoutSeconds()
            if (!cachedLockEnabled) return@launch
            faceLockPreferred = settings.faceLockEnabled() && independentFace.isEnrolled()
            // Takes a new now, so the guard window is measured from when the coroutine actually
            // runs.
            val now = SystemClock.elapsedRealtime()
            if (lastUnlockAtElapsed > 0L && now >= lastUnlockAtElapsed &&
                (now - lastUnlockAtElapsed) <= POST_UNLOCK_RELOCK_GUARD_MS
            ) return@launch
            val timeoutSeconds = settings.appLockTimeoutSeconds()
            if (AppLockPolicy.shouldLock(backgroundedAt, now, timeoutSeconds)) {
                _state.value = AppLockState.Locked
            }
        }
    }

    /**
     * Every unlock path takes the same three steps: it clears the background stamp so a pending
     * foreground cannot relock, starts the guard window, and publishes Unlocked.
     */
    fun onSessionAuthenticated() {
        backgroundedAtElapsed = null
        lastUnlockAtElapsed = SystemClock.elapsedRealtime()
        _state.value = AppLockState.Unlocked
    }

    /**
     * Without a session there is nothing to protect, so the state is set to Unlocked; any pending
     * face request is dropped without calling its callbacks.
     */
    fun onSignedOut() {
        backgroundedAtElapsed = null
        clearFaceRequest()
        faceLockPreferred = false
        _state.value = AppLockState.Unlocked
    }

    /**
     * Display name + company of the cached session user for the lock screen. Both are blank when
     * the cached user is missing or cannot be read.
     */
    fun lockedUser(): Pair<String, String> {
        // runCatching turns a failing read into null, so the lock screen still gets two blank
        // strings.
        val user = runCatching { authRepository.cachedSessionUser() }.getOrNull()
        return (user?.fullName ?: "").trim() to (user?.companyName ?: "").trim()
    }

    /** Manual re-lock; only applies while a session exists. */
    fun lockNow() {
        if (authRepository.hasSession()) _state.value = AppLockState.Locked
    }

    fun onIndependentFaceAuthenticated() {
        backgroundedAtElapsed = null
        lastUnlockAtElapsed = SystemClock.elapsedRealtime()
        _state.value = AppLockState.Unlocked
    }

    /**
     * Publishes a request instead of verifying here. It checks the session, then enrollment, then
     * whether a request is already pending; each failure goes only to onError and leaves any
     * existing request untouched.
     */
    fun requestIndependentFaceVerification(
        title: String = "التحقق بوجه PELBEVEX",
        subtitle: String = "انظر إلى الكاميرا وأكمل فحص الحيوية.",
        unlockApp: Boolean = false,
        onSuccess: () -> Unit,
        onError: (String) -> Unit = {},
    ) {
        if (!authRepository.hasSession()) {
            onError("يلزم تسجيل الدخول قبل استخدام وجه PELBEVEX.")
            return
        }
        if (!independentFace.isEnrolled()) {
            onError("لم يتم تسجيل وجه PELBEVEX لهذا الحساب بعد.")
            return
        }
        if (_faceVerificationRequest.value != null) {
            onError("هناك تحقق بوجه PELBEVEX قيد التنفيذ بالفعل.")
            return
        }
        // The callbacks are stored before the request is published, so an observer that reacts at
        // once finds them in place.
        faceSuccessCallback = onSuccess
        faceErrorCallback = onError
        _faceVerificationRequest.value = IndependentFaceVerificationRequest(
            id = faceRequestIds.incrementAndGet(),
            title = title,
            subtitle = subtitle,
            unlockApp = unlockApp,
        )
    }

    /**
     * The UI that observed the request calls this. It does nothing when no request is pending, so
     * a duplicate completion fires no callback a second time.
     */
    fun completeIndependentFaceVerification(success: Boolean, error: String? = null) {
        val request = _faceVerificationRequest.value ?: return
        // The callbacks are captured before clearing because clearFaceRequest nulls them; clearing
        // first lets a callback start a new request without getting the already-in-progress error.
        val onSuccess = faceSuccessCallback
        val onError = faceErrorCallback
        clearFaceRequest()
        if (success) {
            // Unlocks before onSuccess runs, so the callback already sees the Unlocked state.
            if (request.unlockApp) onIndependentFaceAuthenticated()
            onSuccess?.invoke()
        } else {
            onError?.invoke(error ?: "تم إلغاء التحقق بوجه PELBEVEX.")
        }
    }

    private fun clearFaceRequest() {
        _faceVerificationRequest.value = null
        faceSuccessCallback = null
        faceErrorCallback = null
    }

    /** Unlocks the app with a strong biometric or the device credential. */
    fun authenticate(
        title: String = "فتح PELBEVEX ERP",
        subtitle: String = "استخدم البصمة أو رمز/نمط/كلمة مرور الجهاز",
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // authenticate and authenticateAlternative use the same mask and both unlock; only their
        // prompt texts differ.
        authenticateWith(allowedAuthenticators, title, subtitle, unlockApp = true, onSuccess, onError)
    }

    /** Unlocks the app with a strong biometric only. */
    fun authenticateBiometricUnlock(
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        authenticateWith(
            strongBiometricAuthenticators,
            "فتح PELBEVEX ERP",
            "استخدم البصمة أو القياسات الحيوية القوية المسجلة في Android",
            unlockApp = true,
            onSuccess = onSuccess,
            onError = onError,
        )
    }

    /** Alternative unlock with a strong biometric or the device credential. */
    fun authenticateAlternative(
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        authenticateWith(
            allowedAuthenticators,
            "استخدام طريقة أخرى",
            "استخدم البصمة أو وسيلة قفل الجهاز",
            unlockApp = true,
            onSuccess = onSuccess,
            onError = onError,
        )
    }

    /** Strong-biometric verification that never unlocks the whole app. */
    fun verifyBiometric(
        title: String = "التحقق من الهوية",
        subtitle: String = "استخدم بصمة Android لإكمال العملية",
        onSuccess: () -> Unit,
        onError: (String) -> Unit = {},
    ) {
        // With unlockApp false, a success calls only onSuccess and leaves the lock state and
        // timestamps untouched.
        authenticateWith(strongBiometricAuthenticators, title, subtitle, unlockApp = false, onSuccess, onError)
    }

    /**
     * Shared prompt runner. If a prompt is already open it returns silently and neither callback
     * fires; otherwise it checks availability, then the activity state, then shows the prompt.
     */
    private fun authenticateWith(
        authenticators: Int,
        title: String,
        subtitle: String,
        unlockApp: Boolean,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (promptOpen) return
        val status = BiometricManager.from(activity).canAuthenticate(authenticators)
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            // The message is chosen by comparing masks, so any mask other than the strong-only one
            // uses availability().
            val availability = if (authenticators == strongBiometricAuthenticators) biometricAvailability() else availability()
            onError(availability.message)
            return
        }
        // The prompt is shown through the activity's fragment manager, so a finishing, destroyed
        // or state-saved activity gets an error instead.
        if (activity.isFinishing || activity.isDestroyed || activity.supportFragmentManager.isStateSaved) {
            onError("تعذر فتح نافذة التحقق الآن. أعد المحاولة بعد لحظة.")
            return
        }
        // Set before the prompt is built, and every exit path resets it: success, a terminal error
        // and each catch.
        promptOpen = true
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                promptOpen = false
                if (unlockApp) {
                    backgroundedAtElapsed = null
                    lastUnlockAtElapsed = SystemClock.elapsedRealtime()
                    _state.value = AppLockState.Unlocked
                }
                onSuccess()
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                promptOpen = false
                onError(errString.toString())
            }
            // A single unrecognized attempt keeps the prompt open and promptOpen true; only a
            // success or a terminal error ends it.
            override fun onAuthenticationFailed() = Unit
        }
        try {
            // The callbacks run on the activity's main executor, so the state changes they make
            // happen on the main thread.
            val prompt = BiometricPrompt(activity, activity.mainExecutor, callback)
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(authenticators)
                .setConfirmationRequired(false)
                .apply {
                    // A negative button is only allowed when the device credential is not offered.
                    if ((authenticators and BiometricManager.Authenticators.DEVICE_CREDENTIAL) == 0) {
                        setNegativeButtonText("إلغاء")
                    }
                }
                .build()
            prompt.authenticate(info)
        } catch (_: IllegalArgumentException) {
            promptOpen = false
            onError("تعذر بدء التحقق الحيوي بسبب إعداد غير مدعوم على هذا الجهاز.")
        } catch (_: IllegalStateException) {
            promptOpen = false
            onError("تعذر فتح نافذة التحقق الآن. أعد المحاولة بعد لحظة.")
        } catch (_: RuntimeException) {
            // RuntimeException is caught last because IllegalArgumentException and
            // IllegalStateException are its subclasses and would otherwise never reach their own
            // messages.
            promptOpen = false
            onError("تعذر تشغيل مصادقة Android مؤقتًا. أعد المحاولة أو استخدم طريقة أخرى.")
        }
    }

    /**
     * POST_UNLOCK_RELOCK_GUARD_MS is checked in both onBackgrounded and onForegrounded against
     * lastUnlockAtElapsed.
     */
    private companion object {
        // Window after an unlock during which background/foreground events do not re-lock the app.
        const val POST_UNLOCK_RELOCK_GUARD_MS = 2_000L
    }
}
