/*
 * Renders a settings page for app lock, face lock, face checks on password change and sensitive
 * operations, and the auto-lock timeout, and saves each choice through graph.settings. Local
 * Compose state mirrors the stored settings. It is filled once from settings on first composition,
 * availability and enrollment are refreshed on every resume, and after that it changes only from
 * callbacks. Changes to face-guarded settings go through verifyFaceThen, which either asks the
 * controller for a face verification or opens the enrollment dialog. Settings writes run in
 * coroutines on the screen's scope after the local state has already changed, so the UI updates
 * before storage does.
 */
package com.pelbevex.erp.feature.security

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.feature.common.ErpSettingsNote
import com.pelbevex.erp.feature.common.ErpSettingsRow
import com.pelbevex.erp.feature.profile.AccountCard
import com.pelbevex.erp.feature.profile.AccountPage
import com.pelbevex.erp.feature.profile.RowLine
import com.pelbevex.erp.feature.security.face.PelbevexFaceEnrollmentDialog
import kotlinx.coroutines.launch

/**
 * Options for the auto-lock dropdown, each pairing a delay in seconds with its label, from 0 up to
 * 3_600. The row finds the stored timeout here by exact seconds, so a stored value that is not in
 * this list shows the fallback label.
 */
private val timeoutOptions = listOf(
    LockTimeoutOption(0, "فورًا"),
    LockTimeoutOption(60, "بعد دقيقة"),
    LockTimeoutOption(300, "بعد 5 دقائق"),
    LockTimeoutOption(900, "بعد 15 دقيقة"),
    LockTimeoutOption(3_600, "بعد ساعة"),
)

/**
 * Takes the app graph for stored settings and the lock controller for biometrics and face checks.
 * onBack serves both the system back gesture and the page's own back action.
 */
@Composable
fun AppLockSettingsScreen(graph: AppGraph, controller: AppLockController, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // These defaults show until the LaunchedEffect below loads the stored settings. timeout starts
    // at 60, so during that gap the dropdown shows the 60-second option.
    var enabled by remember { mutableStateOf(false) }
    var timeout by remember { mutableIntStateOf(60) }
    var message by remember { mutableStateOf<String?>(null) }
    // availability and faceEnrolled are read synchronously from the controller, so the switches'
    // enabled states are correct on the first frame, before any resume event.
    var availability by remember { mutableStateOf(controller.availability()) }
    var faceEnrolled by remember { mutableStateOf(controller.isIndependentFaceEnrolled()) }
    var faceLock by remember { mutableStateOf(false) }
    var verifyPasswordChange by remember { mutableStateOf(false) }
    var verifySensitiveOperations by remember { mutableStateOf(false) }
    var showEnrollment by remember { mutableStateOf(false) }

    // Re-reads biometric availability and face enrollment each time the screen resumes, for
    // example after returning from the system settings screen opened below. The observer is
    // removed when the lifecycle owner changes or the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                availability = controller.availability()
                faceEnrolled = controller.isIndependentFaceEnrolled()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs once per entry into composition. Each face-related flag is ANDed with current
    // enrollment, so a stored true with no enrolled face shows as off. For example,
    // faceLockEnabled() true with no enrollment gives faceLock false. The stored values are not
    // rewritten here, but the resulting faceLock is pushed to the controller so its preference
    // matches what is displayed.
    LaunchedEffect(Unit) {
        enabled = graph.settings.appLockEnabled()
        timeout = graph.settings.appLockTimeoutSeconds()
        faceLock = graph.settings.faceLockEnabled() && controller.isIndependentFaceEnrolled()
        verifyPasswordChange = graph.settings.faceVerifyPasswordChange() && controller.isIndependentFaceEnrolled()
        verifySensitiveOperations = graph.settings.faceVerifySensitiveOperations() && controller.isIndependentFaceEnrolled()
        faceEnrolled = controller.isIndependentFaceEnrolled()
        controller.onFaceLockPreferenceChanged(faceLock)
    }

    // The dialog shows whenever showEnrollment is set: from the face row, from the face-lock
    // switch, or from verifyFaceThen when no face is enrolled. A successful enrollment turns on
    // both face lock and app lock, locally, in the controller and in storage.
    if (showEnrollment) {
        PelbevexFaceEnrollmentDialog(
            engine = controller.independentFace,
            onDismiss = { showEnrollment = false },
            onEnrolled = {
                showEnrollment = false
                faceEnrolled = true
                faceLock = true
                enabled = true
                controller.onFaceLockPreferenceChanged(true)
                scope.launch {
                    // Both writes run in one coroutine, app lock first and then face lock, after
                    // the local state has already been set.
                    graph.settings.setAppLockEnabled(true)
                    graph.settings.setFaceLockEnabled(true)
                }
                message = "تم تسجيل وجه PELBEVEX وتفعيل قفل التطبيق."
            },
            onMessage = { message = it },
        )
    }

    AccountPage(title = "قفل التطبيق", onBack = onBack) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                AccountCard {
                    // Main app-lock switch. While face lock is active, turning it on or off needs
                    // a face check. Without face lock, turning it on goes through
                    // controller.authenticate, and turning it off needs no check. The switch can
                    // be used when a face is enrolled or device biometrics are available.
                    ErpSettingsRow(
                        icon = if (enabled) Icons.Outlined.Lock else Icons.Outlined.LockOpen,
                        title = if (enabled) "الحماية مفعلة" else "الحماية متوقفة",
                        subtitle = when {
                            // The disabled case is checked first, so the face wording only appears
                            // when lock is on and face lock is active with an enrolled face.
                            !enabled -> "فعّل القفل بوجه PELBEVEX أو البصمة"
                            faceEnrolled && faceLock -> "يُفتح بوجه PELBEVEX"
                            else -> "يُفتح بالبصمة أو قفل الجهاز"
                        },
                        trailing = {
                            Switch(
                                checked = enabled,
                                onCheckedChange = { requested ->
                                    message = null
                                    if (!requested) {
                                        // faceEnrolled is true on this branch, so verifyFaceThen
                                        // always takes its verification path rather than opening
                                        // enrollment.
                                        if (faceEnrolled && faceLock) {
                                            verifyFaceThen(controller, faceEnrolled, { message = it }, { showEnrollment = it }, "إيقاف قفل PELBEVEX") {
                                                enabled = false
                                                scope.launch { graph.settings.setAppLockEnabled(false) }
                                            }
                                        } else {
                                            enabled = false
                                            scope.launch { graph.settings.setAppLockEnabled(false) }
                                        }
                                    } else if (faceEnrolled && faceLock) {
                                        verifyFaceThen(controller, faceEnrolled, { message = it }, { showEnrollment = it }, "تفعيل قفل PELBEVEX") {
                                            enabled = true
                                            scope.launch { graph.settings.setAppLockEnabled(true) }
                                        }
                                    } else {
                                        // Callback-based. On failure only the message is set and
                                        // enabled stays false, so the switch stays off.
                                        controller.authenticate(
                                            title = "تفعيل قفل PELBEVEX ERP",
                                            subtitle = "استخدم البصمة أو وسيلة قفل الجهاز",
                                            onSuccess = {
                                                enabled = true
                                                scope.launch { graph.settings.setAppLockEnabled(true) }
                                            },
                                            onError = { message = it },
                                        )
                                    }
                                },
                                enabled = faceEnrolled || availability.available,
                            )
                        },
                    )
                    // The lock-now row exists only while app lock is on, and it hands straight to
                    // controller.lockNow.
                    if (enabled) {
                        RowLine()
                        ErpSettingsRow(
                            icon = Icons.Outlined.Lock,
                            title = "قفل التطبيق الآن",
                            onClick = controller::lockNow,
                        )
                    }
                }

                // One note slot is shared by all rows. Most switches clear it first, and results
                // or errors overwrite it, so only the latest message shows.
                message?.let { ErpSettingsNote(it) }

                AccountCard {
                    ErpSettingsRow(
                        icon = Icons.Outlined.Face,
                        title = "وجه PELBEVEX",
                        subtitle = null,
                        value = if (faceEnrolled) "مسجل" else "سجّل الآن",
                        onClick = { showEnrollment = true },
                    )
                    RowLine()
                    // Device biometrics row. It is clickable only when availability reports not
                    // available, and then it opens a system screen for setting biometrics up.
                    ErpSettingsRow(
                        icon = Icons.Outlined.Fingerprint,
                        title = "البصمة وقفل الجهاز",
                        subtitle = null,
                        value = if (availability.available) "جاهز" else "إعداد",
                        onClick = if (availability.available) null else {
                            {
                                // On API 30 and later (Build.VERSION_CODES.R), the biometric
                                // enrollment screen opens with the controller's allowed
                                // authenticators. Older releases fall back to the general security
                                // settings screen.
                                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
                                        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                        controller.allowedAuthenticators,
                                    )
                                } else {
                                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                                }
                                // startActivity throws if no activity handles the intent, and that
                                // failure becomes a note instead of a crash. On return, the
                                // ON_RESUME observer refreshes availability.
                                runCatching { context.startActivity(intent) }
                                    .onFailure { message = "تعذر فتح إعدادات حماية الجهاز" }
                            }
                        },
                    )
                }

                AccountCard {
                    ErpSettingsRow(
                        icon = Icons.Outlined.Face,
                        title = "فتح التطبيق بالوجه",
                        subtitle = null,
                        trailing = {
                            Switch(
                                checked = faceLock,
                                onCheckedChange = { requested ->
                                    message = null
                                    if (requested && !faceEnrolled) {
                                        // Turning face lock on with no face enrolled starts
                                        // enrollment. onEnrolled then sets face lock and app lock
                                        // itself, so this path needs no separate verification.
                                        showEnrollment = true
                                    } else if (!requested) {
                                        // Turning face lock off needs a face check. App lock's
                                        // enabled flag is left unchanged, so the main row's
                                        // subtitle moves to its non-face wording.
                                        verifyFaceThen(controller, faceEnrolled, { message = it }, { showEnrollment = it }, "إيقاف قفل وجه PELBEVEX") {
                                            faceLock = false
                                            controller.onFaceLockPreferenceChanged(false)
                                            scope.launch { graph.settings.setFaceLockEnabled(false) }
                                        }
                                    } else {
                                        // Turning face lock on with a face enrolled still needs a
                                        // fresh face check. It also sets app lock on, so face lock
                                        // is never on while app lock is off.
                                        verifyFaceThen(controller, faceEnrolled, { message = it }, { showEnrollment = it }, "تفعيل قفل وجه PELBEVEX") {
                                            faceLock = true
                                            enabled = true
                                            controller.onFaceLockPreferenceChanged(true)
                                            scope.launch {
                                                graph.settings.setFaceLockEnabled(true)
                                                graph.settings.setAppLockEnabled(true)
                                            }
                                        }
                                    }
                                },
                            )
                        },
                    )
                    RowLine()
                    // The row and its switch are usable when a face is enrolled or when the check
                    // is currently on, so a check that is on can always be switched off.
                    ErpSettingsRow(
                        icon = Icons.Outlined.Password,
                        title = "تغيير كلمة المرور",
                        subtitle = null,
                        enabled = faceEnrolled || verifyPasswordChange,
                        trailing = {
                            Switch(
                                checked = verifyPasswordChange,
                                onCheckedChange = { requested ->
                                    // Turning the check off without an enrolled face needs no verification
                                    if (!requested && !faceEnrolled) {
                                        // Only the local flag and the stored setting change; the
                                        // controller is not asked for anything.
                                        verifyPasswordChange = false
                                        scope.launch { graph.settings.setFaceVerifyPasswordChange(false) }
                                    } else {
                                        // With a face enrolled, both turning the check on and
                                        // turning it off need a face check. requested is captured,
                                        // so the action applies whatever the switch asked for.
                                        // With no face enrolled and requested true, verifyFaceThen
                                        // opens enrollment and the check stays off.
                                        verifyFaceThen(controller, faceEnrolled, { message = it }, { showEnrollment = it }, "حماية تغيير كلمة المرور") {
                                            verifyPasswordChange = requested
                                            scope.launch { graph.settings.setFaceVerifyPasswordChange(requested) }
                                        }
                                    }
                                },
                                enabled = faceEnrolled || verifyPasswordChange,
                            )
                        },
                    )
                    RowLine()
                    // Same rules as the password-change row, applied to the sensitive-operations
                    // setting.
                    ErpSettingsRow(
                        icon = Icons.Outlined.VerifiedUser,
                        title = "العمليات الحساسة",
                        subtitle = null,
                        enabled = faceEnrolled || verifySensitiveOperations,
                        trailing = {
                            Switch(
                                checked = verifySensitiveOperations,
                                onCheckedChange = { requested ->
                                    if (!requested && !faceEnrolled) {
                                        // Turning this off with no enrolled face skips
                                        // verification, as in the password-change row.
                                        verifySensitiveOperations = false
                                        scope.launch { graph.settings.setFaceVerifySensitiveOperations(false) }
                                    } else {
                                        verifyFaceThen(controller, faceEnrolled, { message = it }, { showEnrollment = it }, "حماية العمليات الحساسة") {
                                            verifySensitiveOperations = requested
                                            scope.launch { graph.settings.setFaceVerifySensitiveOperations(requested) }
                                        }
                                    }
                                },
                                enabled = faceEnrolled || verifySensitiveOperations,
                            )
                        },
                    )
                    // The delete row exists only while a face is enrolled, and deleting itself
                    // needs a face check.
                    if (faceEnrolled) {
                        RowLine()
                        ErpSettingsRow(
                            icon = Icons.Outlined.Delete,
                            title = "حذف وجه PELBEVEX",
                            destructive = true,
                            onClick = {
                                verifyFaceThen(controller, faceEnrolled, { message = it }, { showEnrollment = it }, "حذف وجه PELBEVEX") {
                                    // After the engine's delete call, every face-dependent flag is
                                    // cleared locally, in the controller and in storage, so no
                                    // face-guarded option stays on. App lock's enabled flag is
                                    // left as it is.
                                    controller.independentFace.delete()
                                    faceEnrolled = false
                                    faceLock = false
                                    verifyPasswordChange = false
                                    verifySensitiveOperations = false
                                    controller.onFaceLockPreferenceChanged(false)
                                    scope.launch {
                                        graph.settings.setFaceLockEnabled(false)
                                        graph.settings.setFaceVerifyPasswordChange(false)
                                        graph.settings.setFaceVerifySensitiveOperations(false)
                                    }
                                    message = "تم حذف قالب وجه PELBEVEX من هذا التثبيت."
                                }
                            },
                        )
                    }
                }

                AccountCard {
                    // timesOpen is remembered inside the card, so it belongs to this dropdown
                    // alone and resets whenever the card leaves composition.
                    var timesOpen by remember { mutableStateOf(false) }
                    Box(contentAlignment = Alignment.TopStart) {
                        // The row is disabled while app lock is off, so the timeout can only be
                        // changed while a lock is active.
                        ErpSettingsRow(
                            icon = Icons.Outlined.Timer,
                            title = "القفل التلقائي بعد المغادرة",
                            onClick = { timesOpen = true },
                            enabled = enabled,
                            trailing = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Exact-match lookup. For example, a stored 300 shows the
                                    // 300-second label, while an unlisted value such as 120 shows
                                    // the fallback, which is the same text as the 60-second
                                    // option's label.
                                    Text(timeoutOptions.firstOrNull { it.seconds == timeout }?.label ?: "بعد دقيقة", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                                    Icon(Icons.Filled.ArrowDropDown, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            },
                        )
                        // The Box anchors the menu at the row's top start. Choosing an option
                        // closes the menu, updates the displayed timeout at once and stores the
                        // seconds in a coroutine. The current option gets a trailing icon.
                        DropdownMenu(
                            expanded = timesOpen,
                            onDismissRequest = { timesOpen = false },
                            shape = RoundedCornerShape(16.dp),
                            containerColor = MaterialTheme.colorScheme.surface,
                        ) {
                            timeoutOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option.label) },
                                    onClick = { timesOpen = false; timeout = option.seconds; scope.launch { graph.settings.setAppLockTimeoutSeconds(option.seconds) } },
                                    trailingIcon = if (timeout == option.seconds) ({ Icon(Icons.Filled.ArrowDropDown, null) }) else null,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Runs the action after an independent face check; without an enrolled face it asks for enrollment instead.
private fun verifyFaceThen(
    controller: AppLockController,
    faceEnrolled: Boolean,
    setMessage: (String?) -> Unit,
    setShowEnrollment: (Boolean) -> Unit,
    actionTitle: String,
    action: () -> Unit,
) {
    // Uses the faceEnrolled value the caller passed, which is the screen state at the time of the
    // click, not a fresh read from the controller.
    if (!faceEnrolled) {
        setMessage("سجّل وجه PELBEVEX أولًا.")
        setShowEnrollment(true)
        return
    }
    // Returns at once, and action runs only from onSuccess. Errors go to setMessage, so after a
    // failed check no state changes and the switch keeps its previous position.
    controller.requestIndependentFaceVerification(
        title = actionTitle,
        subtitle = "انظر إلى الكاميرا وأكمل فحص الحيوية لتأكيد التغيير.",
        onSuccess = { action() },
        onError = setMessage,
    )
}
