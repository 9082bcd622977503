/*
 * Puts sensitive actions behind an optional face check. The returned callback reads the setting
 * for the given kind, then either runs the action directly or routes it through the app-lock
 * controller supplied by a composition local.
 */
package com.pelbevex.erp.core.security

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch

/**
 * Defaults to null, so a screen with no provider reaches the error branch whenever verification is
 * required.
 */
val LocalAppLockController = staticCompositionLocalOf<AppLockController?> { null }

@Composable
fun rememberSensitiveActionGate(
    graph: AppGraph,
    kind: SensitiveActionKind,
    onError: (String) -> Unit,
): (String, () -> Unit) -> Unit {
    val appLock = LocalAppLockController.current
    val scope = rememberCoroutineScope()
    // Each call launches in the composable's scope, which is cancelled when the composable leaves
    // composition.
    return { actionTitle, action ->
        scope.launch {
            val required = when (kind) {
                SensitiveActionKind.PASSWORD_CHANGE -> graph.settings.faceVerifyPasswordChange()
                SensitiveActionKind.SENSITIVE_OPERATION -> graph.settings.faceVerifySensitiveOperations()
            }
            if (!required) {
                action()
            } else if (appLock == null) {
                onError("تعذر فتح التحقق الحيوي. أعد فتح الشاشة وحاول مرة أخرى.")
            } else {
                appLock.requestIndependentFaceVerification(
                    title = "التحقق بوجه PELBEVEX",
                    subtitle = "تحقق من هويتك لإكمال: $actionTitle",
                    onSuccess = action,
                    onError = onError,
                )
            }
        }
    }
}
