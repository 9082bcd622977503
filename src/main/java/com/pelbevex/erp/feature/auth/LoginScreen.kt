/*
 * The sign-in screen. It walks the user from the welcome page (Google, Microsoft, e-mail, and the
 * fingerprint when a saved session can be reopened) to the e-mail page, then to the password page
 * of an existing account or the new-password page of a sign-up. AuthViewModel holds the form and
 * talks to the server; the Google and Microsoft coordinators run the provider flows. Every way in
 * ends in signedIn, which hands the user to the caller.
 */
package com.pelbevex.erp.feature.auth

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.network.ApiException
import com.pelbevex.erp.core.network.ApiNetworkException
import com.pelbevex.erp.core.network.humanNetworkMessage
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Whether the form signs in to an existing account or creates one. */
enum class AuthMode { SignIn, SignUp }

/** Turns a sign-in failure into the short Arabic text shown to the user. */
fun friendlyLoginError(error: Throwable): String = when (error) {
    is TimeoutCancellationException -> "الخادم تأخر في الرد. حاول مرة أخرى."
    // ApiException already carries the humanized server text.
    is ApiException -> error.message.orEmpty().ifBlank { "تعذر تسجيل الدخول." }
    is ApiNetworkException -> humanNetworkMessage(error.cause ?: error)
    is java.io.IOException -> humanNetworkMessage(error)
    else -> error.message?.takeIf { it.isNotBlank() } ?: "تعذر تسجيل الدخول."
}

/** Text colour of the welcome-page icons. */
internal val Ink: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface

/** Every way in ends here: a short haptic tick, then the user goes to the caller. */
internal fun signedIn(graph: AppGraph, haptics: HapticFeedback, onSignedIn: (AuthUser) -> Unit, user: AuthUser) {
    // The tick fires before onSignedIn, so it plays before the caller acts on the user and
    // possibly leaves this screen; graph is taken but not read here.
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    onSignedIn(user)
}

/** E-mail page → password page of an existing account, once the identifier is valid. */
internal fun continueToPassword(
    vm: AuthViewModel,
    googleJob: MutableState<Job?>,
    googleLoading: MutableState<Boolean>,
    passwordStep: MutableState<Boolean>,
) {
    // A provider flow still waiting in the browser is dropped once the user goes on by e-mail.
    googleJob.value?.cancel()
    // Clearing the reference as well as cancelling leaves the next attempt nothing stale to
    // cancel. Resetting googleLoading here drops busy at once instead of waiting for the cancelled
    // job's finally block.
    googleJob.value = null
    googleLoading.value = false
    // This is the existing-account branch, so the mode is forced back to SignIn. The sign-up
    // button sets SignUp itself and goes through continueToNewPassword instead.
    vm.setMode(AuthMode.SignIn)
    // The page only advances when checkIdentifier returns true. On false, passwordStep keeps its
    // old value and the e-mail page stays up.
    if (vm.checkIdentifier()) passwordStep.value = true
}

/** E-mail page → new-password page of a sign-up; sign-up takes an e-mail address only. */
internal fun continueToNewPassword(
    state: State<LoginUiState>,
    signUpEmailError: MutableState<String?>,
    googleJob: MutableState<Job?>,
    googleLoading: MutableState<Boolean>,
    signUpPasswordStep: MutableState<Boolean>,
) {
    // Same reset as continueToPassword: a provider job still pending is cancelled and loading
    // cleared before the e-mail check runs.
    googleJob.value?.cancel()
    googleJob.value = null
    googleLoading.value = false
    // The e-mail is read from the state at call time, not from a snapshot taken at composition.
    // Trimming means surrounding spaces don't fail the pattern; the trimmed value is only checked,
    // never written back.
    val email = state.value.email.trim()
    signUpEmailError.value = when {
        email.isBlank() -> "أدخل بريدك الإلكتروني."
        !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email) -> "أدخل بريدًا إلكترونيًا صحيحًا."
        else -> null
    }
    // Only a null error moves on. A set error stays until the e-mail page's onEmail clears it on
    // the next edit.
    if (signUpEmailError.value == null) signUpPasswordStep.value = true
}

/** Whether this device can confirm the user with a strong biometric. */
private fun biometricReady(activity: FragmentActivity?): Boolean =
    activity != null && BiometricManager.from(activity)
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

/**
 * Fingerprint sign-in: reopens the session saved on this device once the fingerprint matches.
 * There is no server call; without a saved session it only says so.
 */
internal suspend fun performBiometric(
    activity: FragmentActivity,
    busy: Boolean,
    graph: AppGraph,
    snackbar: SnackbarHostState,
    biometricLoading: MutableState<Boolean>,
    haptics: HapticFeedback,
    onSignedIn: (AuthUser) -> Unit,
) {
    // busy is the value captured when the tap was handled. biometricLoading is read live, so a
    // second tap while a prompt is open returns here.
    if (busy || biometricLoading.value) return
    // The saved user is looked up before any prompt, so nobody is asked for a fingerprint that
    // could open nothing. This same user object is what gets signed in afterwards.
    val saved = graph.authRepository.cachedSessionUser()
    if (saved == null) {
        snackbar.showSnackbar("لا توجد جلسة محفوظة على هذا الجهاز. سجّل الدخول بكلمة المرور.")
        return
    }
    // Set before the prompt so busy turns true and WaitingSquare covers the page for the whole
    // prompt.
    biometricLoading.value = true
    val error: String? = try {
        // Turns the callback-based prompt into one suspended result: null on success, the
        // platform's error text otherwise.
        suspendCancellableCoroutine { cont ->
            val prompt = BiometricPrompt(activity, activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The isActive check makes a late or second callback do nothing once the
                    // coroutine has finished or been cancelled.
                    if (cont.isActive) cont.resume(null)
                }
                // Terminal errors, including the negative button, end the wait with the platform's
                // text. A single unmatched read goes to onAuthenticationFailed, which is not
                // overridden, so the prompt stays open for another try.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (cont.isActive) cont.resume(errString.toString())
                }
            })
            // With BIOMETRIC_STRONG only and no device credential allowed, the builder requires a
            // negative button text, hence the cancel label.
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("فتح الجلسة بالبصمة")
                    .setSubtitle(saved.email)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText("إلغاء")
                    .build()
            )
            // Leaving the screen cancels the scope, and this closes the system prompt with it.
            // runCatching keeps a throw from cancelAuthentication from escaping the teardown.
            cont.invokeOnCancellation { runCatching { prompt.cancelAuthentication() } }
        }
    } finally {
        // In finally so the spinner clears on success, error and cancellation alike.
        biometricLoading.value = false
    }
    // Success signs in the user read before the prompt, with no server call. Any error text, a
    // user cancel included, goes to the snackbar.
    if (error == null) signedIn(graph, haptics, onSignedIn, saved) else snackbar.showSnackbar(error)
}

/**
 * Page position lives in local flags. While emailStep is false the welcome page shows. Otherwise
 * passwordStep or signUpPasswordStep picks the password page, and with neither set the e-mail page
 * shows.
 */
@Composable
fun LoginScreen(
    graph: AppGraph,
    onSignedIn: (AuthUser) -> Unit,
) {
    // The factory is remembered per graph. viewModel() only uses it the first time; later
    // recompositions get the stored instance back.
    val factory = remember(graph) { viewModelFactory { initializer { AuthViewModel(graph) } } }
    val vm: AuthViewModel = viewModel(factory = factory)
    // The State object itself is handed to ContinueToNewPasswordAction below, so the e-mail is
    // read at click time rather than from form.
    val state = vm.state.collectAsState()
    val form = state.value
    val context = LocalContext.current
    // findActivity unwraps the context. A host that is not a FragmentActivity gives null, which
    // turns off the fingerprint path.
    val activity = remember(context) { context.findActivity() as? FragmentActivity }
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // These flags are remembered in composition rather than held in the view model. They start
    // over when LoginScreen leaves composition, while the form in AuthViewModel can outlive it.
    val emailStep = remember { mutableStateOf(false) }
    val passwordStep = remember { mutableStateOf(false) }
    val signUpPasswordStep = remember { mutableStateOf(false) }
    val signUpEmailError = remember { mutableStateOf<String?>(null) }
    val showForgotPassword = remember { mutableStateOf(false) }
    // Holds the single running provider job. Each new attempt, and each switch to e-mail, cancels
    // the previous one through it.
    val googleJob = remember { mutableStateOf<Job?>(null) }
    val googleLoading = remember { mutableStateOf(false) }
    val googleError = remember { mutableStateOf<String?>(null) }
    val googleUnfinished = remember { mutableStateOf(false) }
    val biometricLoading = remember { mutableStateOf(false) }
    // A stored token without a restorable user means the session ran out.
    val sessionEnded = remember {
        // Computed once, when the screen first composes. A stored token with no restorable user
        // shows the notice until onCloseNotice clears it.
        mutableStateOf(
            if (graph.authRepository.hasSession() && graph.authRepository.cachedSessionUser() == null)
                "انتهت جلستك. سجّل الدخول من جديد." else null
        )
    }
    // Recomputed only when activity changes. It needs both a strong biometric and a saved user
    // that cachedSessionUser can restore.
    val canBiometric = remember(activity) {
        biometricReady(activity) && graph.authRepository.cachedSessionUser() != null
    }
    // One flag for all three kinds of work. It disables back navigation, shows WaitingSquare and
    // is passed to the pages.
    val busy = form.loading || googleLoading.value || biometricLoading.value
    // Rebuilt on each recomposition from the current graph, haptics and onSignedIn. It is then
    // handed to the Google path and to vm.submit.
    val onUser = SignedInCallback(graph, haptics, onSignedIn)

    // Keyed on Unit, so warmEndpoint runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.warmEndpoint() }

    // Each call cancels the earlier Google job before launching a new one and stores the new job
    // in googleJob.
    fun google(viaBrowser: Boolean) {
        googleJob.value?.cancel()
        googleJob.value = scope.launch {
            // Loading is raised and the previous error cleared before the provider call suspends.
            googleLoading.value = true
            googleError.value = null
            try {
                onUser(GoogleAuthCoordinator.signIn(context, graph, viaBrowser))
            } catch (e: GoogleSheetUnfinished) {
                // Nothing in this screen resets googleUnfinished, so once a sheet ends unfinished
                // the welcome page keeps that flag.
                googleUnfinished.value = true
                googleError.value = e.message
            } catch (_: GoogleSignInClientException.Cancelled) {
            } catch (_: kotlinx.coroutines.CancellationException) {
            } catch (t: Throwable) {
                // A user cancel or coroutine cancellation is caught above and shows nothing. Other
                // failures show their message, or vm.describeFailure when the message is null.
                googleError.value = t.message ?: vm.describeFailure(t)
            } finally {
                // Clears loading on success, failure and cancellation.
                googleLoading.value = false
            }
        }
    }

    // Back steps through the pages instead of leaving the app.
    androidx.activity.compose.BackHandler(enabled = emailStep.value && !busy) {
        // Back leaves a password page for the e-mail page first, then the e-mail page for welcome.
        // On the welcome page, or while busy, the handler is off and back behaves as usual.
        when {
            passwordStep.value || signUpPasswordStep.value -> {
                // Both flags and the mode are reset together, so whichever password page was open,
                // the next continue starts from SignIn.
                passwordStep.value = false; signUpPasswordStep.value = false; vm.setMode(AuthMode.SignIn)
            }
            else -> emailStep.value = false
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        BoxWithConstraints(
            Modifier.fillMaxSize().dotGround().padding(padding).padding(WindowInsets.safeDrawing.asPaddingValues()),
            contentAlignment = Alignment.TopCenter,
        ) {
            // maxHeight is read here, outside the scrolling Column, where height is unbounded.
            // WelcomePage gets the real available height.
            val pageHeight = maxHeight
            // Width is capped at 480dp, so on wide screens the form stays a narrow column centred
            // by TopCenter.
            Column(
                Modifier.widthIn(max = 480.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Branch order matters: the welcome page wins even if a password flag is still
                // set.
                when {
                    !emailStep.value -> WelcomePage(
                        height = pageHeight,
                        busy = busy,
                        googleError = googleError.value,
                        googleUnfinished = googleUnfinished.value,
                        sessionEnded = sessionEnded.value,
                        canBiometric = canBiometric,
                        onCloseNotice = { googleError.value = null; sessionEnded.value = null },
                        onGoogle = { google(viaBrowser = false) },
                        onOther = {
                            googleJob.value?.cancel()
                            googleJob.value = scope.launch {
                                // Launched into googleJob like google(), so a later provider
                                // attempt or a move to e-mail cancels it.
                                GoogleSignInTask(context, graph, vm, googleLoading, googleError, haptics, onSignedIn).run()
                            }
                        },
                        onBrowser = { google(viaBrowser = true) },
                        onEmail = { emailStep.value = true },
                        onBiometric = {
                            activity?.let {
                                // This launch is not stored in googleJob, so provider or e-mail
                                // actions don't cancel it. With no FragmentActivity the tap does
                                // nothing.
                                scope.launch { BiometricSignInTask(it, busy, graph, snackbar, biometricLoading, haptics, onSignedIn).invoke() }
                            }
                        },
                    )
                    // Both password pages share one composable; signUp switches labels, the code
                    // field and the forgot link.
                    passwordStep.value || signUpPasswordStep.value -> PasswordPage(
                        form = form,
                        signUp = signUpPasswordStep.value,
                        onPassword = SetPasswordRef(vm),
                        onCode = SetCodeRef(vm),
                        onSubmit = { vm.submit(onUser) },
                        onForgot = { showForgotPassword.value = true },
                        onBack = {
                            passwordStep.value = false; signUpPasswordStep.value = false; vm.setMode(AuthMode.SignIn)
                        },
                    )
                    else -> {
                        // The view model's emailError takes precedence over the local sign-up
                        // error when both are set.
                        EmailEntryPage(
                            email = form.email,
                            error = form.emailError ?: signUpEmailError.value,
                            busy = busy,
                            onEmail = { signUpEmailError.value = null; vm.setEmail(it) },
                            onContinue = ContinueToPasswordAction(vm, googleJob, googleLoading, passwordStep),
                            onSupport = { showForgotPassword.value = true },
                        )
                        // The mode is set to SignUp before the shared validation runs. The button
                        // stays disabled while the e-mail is blank.
                        TextButton(
                            onClick = {
                                vm.setMode(AuthMode.SignUp)
                                ContinueToNewPasswordAction(state, signUpEmailError, googleJob, googleLoading, signUpPasswordStep).invoke()
                            },
                            enabled = !busy && form.email.isNotBlank(),
                        ) { Text("إنشاء حساب جديد بهذا البريد") }
                    }
                }
            }
            // Composed after the Column inside the same box, so it is drawn over the page.
            if (busy) WaitingSquare()
        }
    }

    if (showForgotPassword.value) {
        // Seeded from form.email when the dialog opens, then edited on its own. Because it is
        // remembered inside the if, it is dropped on close and re-seeded on the next open.
        val identifier = remember { mutableStateOf(form.email) }
        val sending = remember { mutableStateOf(false) }
        // Outside taps and back are ignored while a request is in flight.
        AlertDialog(
            onDismissRequest = { if (!sending.value) showForgotPassword.value = false },
            title = { Text("استعادة كلمة المرور") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("أدخل البريد الإلكتروني أو رقم الجوال المرتبط بحسابك.")
                    Field(identifier.value, { identifier.value = it }, "البريد الإلكتروني أو الجوال", !sending.value, KeyboardType.Email) {}
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !sending.value,
                    onClick = {
                        scope.launch {
                            // sending locks both buttons and dismissal for the whole suspending
                            // request. Closing the dialog is left to
                            // requestPasswordResetAndNotify, which receives showForgotPassword.
                            sending.value = true
                            requestPasswordResetAndNotify(vm, identifier.value, snackbar, showForgotPassword)
                            sending.value = false
                        }
                    },
                ) { Text("إرسال") }
            },
            dismissButton = {
                TextButton(enabled = !sending.value, onClick = { showForgotPassword.value = false }) { Text("إلغاء") }
            },
        )
    }
}

/** Password of an existing account, or the new password (and e-mailed code) of a sign-up. */
@Composable
private fun PasswordPage(
    form: LoginUiState,
    signUp: Boolean,
    onPassword: (String) -> Unit,
    onCode: (String) -> Unit,
    onSubmit: () -> Unit,
    onForgot: () -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(24.dp))
        AppMark(64.dp)
        Spacer(Modifier.height(18.dp))
        Text(
            if (signUp) "إنشاء حساب" else "أدخل كلمة المرور",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        // The trimmed e-mail is shown under the title so the user sees which account the password
        // is for.
        Text(form.email.trim(), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 6.dp, bottom = 22.dp))
        PelbevexTextField(
            value = form.password,
            onValueChange = onPassword,
            label = if (signUp) "كلمة مرور جديدة" else "كلمة المرور",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            password = true,
        )
        PelbevexValidationMessage(form.passwordError)
        // The code field appears only on sign-up, and only after the form reports codeSent.
        if (signUp && form.codeSent) {
            form.codeMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
            PelbevexTextField(
                value = form.code,
                onValueChange = onCode,
                label = "رمز التحقق",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        }
        PelbevexValidationMessage(form.formError)
        Spacer(Modifier.height(8.dp))
        // Three labels: sign-in; sign-up before the code is sent; and sign-up confirming the code.
        // Every case requires a non-empty password.
        GoButton(
            text = if (signUp) (if (form.codeSent) "تأكيد الرمز وإنشاء الحساب" else "إنشاء الحساب") else "تسجيل الدخول",
            enabled = !form.loading && form.password.isNotEmpty(),
            onClick = onSubmit,
        )
        // The forgot link is offered only when signing in to an existing account.
        if (!signUp) TextButton(onClick = onForgot, enabled = !form.loading) { Text("نسيت كلمة المرور؟") }
        TextButton(onClick = onBack, enabled = !form.loading) { Text("رجوع") }
    }
}

/** The app's main action button; shows a spinner instead of its text while loading. */
@Composable
fun PelbevexPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    enabled: Boolean = true,
) {
    // enabled is forced off while loading, so taps during a request are ignored. heightIn keeps
    // the button 52dp or taller whether it shows the spinner or the text.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(16.dp),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
        else Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** A one-line outlined field with a label and an optional leading icon. */
@Composable
fun PelbevexTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    password: Boolean = false,
) {
    // The 12dp bottom padding is built in, so fields stacked in a Column space themselves.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().padding(bottom = 12.dp),
        label = { Text(label) },
        leadingIcon = leadingIcon?.let { icon -> { Icon(icon, contentDescription = null) } },
        keyboardOptions = keyboardOptions,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
    )
}

/** The form's error line; nothing when there is no message. */
@Composable
fun PelbevexValidationMessage(message: String?, modifier: Modifier = Modifier) {
    // Blank counts as no message, so an empty or all-space string draws nothing rather than an
    // empty row.
    if (message.isNullOrBlank()) return
    Box(modifier.fillMaxWidth()) {
        Text(message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}
