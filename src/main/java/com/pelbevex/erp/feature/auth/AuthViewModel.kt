/*
 * Keeps the login and sign-up form as one immutable LoginUiState in a StateFlow, and every change
 * replaces it with a copy. The setters clear the errors that the edited field made stale. submit
 * validates locally, then launches one coroutine that resolves the login endpoint and calls the
 * repository. On a 401 from the test server it retries once after promoting to the office server.
 * The result goes to the caller's callback, reveals the code field, or sets a form error. The
 * loading flag blocks both submit and setMode while a request runs.
 */
package com.pelbevex.erp.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.network.ApiException
import com.pelbevex.erp.data.SignupCodeRequired
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the login / sign-up screen state. Local validation runs first and
 * any server failure is shown as the form error.
 */
class AuthViewModel(private val graph: AppGraph) : ViewModel() {

    /**
     * Holds the last job launched by submit so that a new submit cancels it first.
     */
    private var activeJob: Job? = null

    /**
     * All reads and writes go through value and copy, so each update must start from the latest
     * state rather than a saved copy.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state

    /** Edits clear stale errors and any pending code. */
    fun setEmail(value: String) {
        // A new identifier also drops codeSent, so a code requested for the old address is never
        // reused by attempt.
        _state.value = _state.value.copy(
            email = value,
            emailError = null,
            formError = null,
            code = "",
            codeSent = false,
            codeMessage = null,
        )
    }

    /**
     * For example, input of "12-34 567" becomes "123456".
     */
    fun setCode(value: String) {
        // Digits only, max 6.
        _state.value = _state.value.copy(code = value.filter(Char::isDigit).take(6), formError = null)
    }

    fun setPassword(value: String) {
        _state.value = _state.value.copy(password = value, passwordError = null, formError = null)
    }

    fun setMode(mode: AuthMode) {
        // No mode switching mid-request.
        if (_state.value.loading) return
        _state.value = _state.value.copy(mode = mode, emailError = null, passwordError = null, formError = null)
    }

    /**
     * Resolves the login endpoint in the background ahead of a submit.
     * Purely best-effort: failures are swallowed here.
     */
    fun warmEndpoint() {
        // Launched in viewModelScope, so the call is cancelled with the ViewModel and nothing
        // waits on it.
        viewModelScope.launch {
            runCatching { graph.apiEndpointResolver.resolveForLogin(graph.settings.baseUrl()) }
        }
    }

    /**
     * Requests a password reset for the entered email or mobile number,
     * capped at 30 s.
     */
    suspend fun requestPasswordReset(identifier: String): Result<String> = runCatching {
        // The timeout exception is caught by runCatching, so callers see it as a failed Result.
        withTimeout(30_000) {
            graph.apiEndpointResolver.resolveForLogin(graph.settings.baseUrl())
            graph.authRepository.requestPasswordReset(identifier.trim()).getOrThrow()
        }
    }

    /**
     * Re-validates only the identifier field; the password error is left
     * untouched. Returns whether the identifier passed.
     */
    fun checkIdentifier(): Boolean {
        // Clears formError too, so an old server message does not stay next to a fresh field
        // check.
        val error = validateEmail(_state.value.email)
        _state.value = _state.value.copy(emailError = error, formError = null)
        return error == null
    }

    /** Validates locally first, then signs in in background; calls [onSuccess] on success. */
    fun submit(onSuccess: (AuthUser) -> Unit) {
        // Ignore taps fired during a request.
        if (_state.value.loading) return

        // Validates the snapshot taken at tap time. The coroutine below rereads state after
        // resolving, but edits at that point are already prevented by loading.
        val current = _state.value
        val emailError = validateEmail(current.email)
        val passwordError = validatePassword(current.password, current.mode)
        if (emailError != null || passwordError != null) {
            _state.value = current.copy(emailError = emailError, passwordError = passwordError)
            return
        }

        // Cancelling here only matters if a job exists while loading is false, since the guard
        // above returns earlier otherwise.
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            // Set inside the coroutine, so the loading guard takes effect once this job starts.
            _state.value = _state.value.copy(loading = true, formError = null)
            runCatching {
                // Hard cap so an unresponsive endpoint can't leave login stuck.
                withTimeout(45_000) {
                    // Resolve the login endpoint first.
                    graph.apiEndpointResolver.resolveForLogin(graph.settings.baseUrl())
                    // The email is trimmed to match validateEmail, but the password is sent
                    // exactly as typed.
                    val email = _state.value.email.trim()
                    val password = _state.value.password
                    val signUp = _state.value.mode == AuthMode.SignUp
                    try {
                        attempt(signUp, email, password)
                    } catch (error: ApiException) {
                        // A 401 on sign-in while still on the test server:
                        // switch to the office server and retry once. Any
                        // other failure surfaces as-is.
                        val onTestServer = graph.apiEndpointResolver
                            .isTestServer(graph.settings.baseUrl())
                        // The retry runs only for sign-in, only on the test server, only on 401,
                        // and only if promotion returns a non-null result. The second attempt is
                        // not wrapped, so its failure reaches onFailure directly.
                        if (!signUp && onTestServer && error.statusCode == 401 &&
                            graph.apiEndpointResolver.promoteToOfficeServer() != null
                        ) {
                            attempt(signUp, email, password)
                        } else {
                            throw error
                        }
                    }
                }
            }.onSuccess(onSuccess)
                .onFailure { error ->
                    if (error is SignupCodeRequired) {
                        // Sign-up needs a verification code — reveal the
                        // code field instead of an error.
                        _state.value = _state.value.copy(
                            formError = null,
                            codeSent = true,
                            codeMessage = error.message,
                        )
                    } else {
                        _state.value = _state.value.copy(formError = describeFailure(error))
                    }
                }
            // Runs after success and failure alike. It is skipped only if the job is cancelled
            // outside runCatching.
            _state.value = _state.value.copy(loading = false)
        }
    }

    /**
     * Turns a throwable into the Arabic text shown as formError. This includes the timeout, which
     * runCatching in submit also routes here.
     */
    suspend fun describeFailure(error: Throwable): String {
        // A 401 while still on the test server: explain that the office
        // server wasn't found instead of the generic login error.
        val onTestServer =
            runCatching { graph.apiEndpointResolver.isTestServer(graph.settings.baseUrl()) }
                .getOrDefault(false)
        // A failure inside isTestServer counts as false, so the special message only appears when
        // the test server is confirmed.
        if (onTestServer && error is ApiException && error.statusCode == 401) {
            return "لم يُعثر على خادم المكتب (Start-Example-LocalServer) على شبكة هذا " +
                "الهاتف، فبقي على خادم الاختبار وحساباته منفصلة عن حسابات ويندوز. " +
                "تأكد أن الهاتف والكمبيوتر على نفس شبكة Wi\u2011Fi وأن الخادم يعمل، ثم أعد المحاولة."
        }
        return friendlyLoginError(error)
    }

    /**
     * Shared by the first try and the retry, so both send the same code state.
     */
    private suspend fun attempt(
        signUp: Boolean,
        email: String,
        password: String,
    ): AuthUser {
        // The code is only sent once it was requested and the field holds
        // non-blank input.
        val code = _state.value.code.takeIf { _state.value.codeSent && it.isNotBlank() }
        // getOrThrow converts a failed repository Result into an exception for the retry check and
        // onFailure.
        return if (signUp) graph.authRepository.signUp(email, password, code).getOrThrow()
        else graph.authRepository.signIn(email, password).getOrThrow()
    }

    private fun validateEmail(value: String): String? {
        // Trimming makes whitespace-only input count as blank.
        val trimmed = value.trim()
        val signUp = _state.value.mode == AuthMode.SignUp
        if (trimmed.isBlank()) {
            return if (signUp) "أدخل بريدك الإلكتروني." else "أدخل البريد الإلكتروني أو رقم الجوال."
        }
        if (Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(trimmed)) return null
        // On sign-in a mobile number is a valid identifier too.
        if (!signUp && isMobileNumber(trimmed)) return null
        return if (signUp) "أدخل بريدًا إلكترونيًا صحيحًا."
        else "أدخل بريدًا إلكترونيًا أو رقم جوال صحيحًا."
    }

    private fun isMobileNumber(value: String): Boolean {
        // Only digits, plus, space, hyphen and parentheses are allowed.
        if (value.any { !it.isDigit() && it !in "+ -()" }) return false
        val digits = value.count { it.isDigit() }
        // For example, "+1 (555) 010-0000" has 11 digits, so it is accepted.
        return digits in 8..15
    }

    /**
     * Under the sign-up rule, "abcdefg1" passes, while "abcdefgh" (no digit) and "abc1" (too
     * short) fail.
     */
    private fun validatePassword(value: String, mode: AuthMode): String? = when {
        value.isBlank() -> "أدخل كلمة المرور."
        // Sign-up passwords need at least 8 characters with both letters
        // and digits. Sign-in only needs a non-empty password.
        mode == AuthMode.SignUp &&
            (value.length < 8 || value.none { it.isLetter() } || value.none { it.isDigit() }) ->
            "8 أحرف على الأقل، وتحتوي على حروف وأرقام."
        else -> null
    }
}
