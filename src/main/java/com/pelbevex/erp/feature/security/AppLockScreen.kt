/*
 * Renders the full-screen lock UI and sends every unlock attempt to the AppLockController. Each
 * composition reads the controller's face preference, face enrolment and biometric availability.
 * Those values pick one unlock path (independent face, then biometrics, then device credential),
 * and the orb icon, hint text and orb action all follow that path. Error text from the
 * controller's callbacks or the face dialog goes into one shared state that the card shows, and
 * each new attempt clears it first. The Compose state here covers the face dialog, the error text
 * and the clock, and it is the only state the screen owns.
 */
package com.pelbevex.erp.feature.security

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.feature.security.face.PelbevexFaceVerificationDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lock screen shown while the app is locked. Shows a live clock and Arabic date, the locked user and company, a
 * tap-to-unlock orb (independent face, biometrics or device credential), an alternative device-credential button and
 * a sign-out link. Colours come from the theme.
 */
@Composable
fun AppLockScreen(controller: AppLockController, onSignOut: () -> Unit) {
    // Holds the current failure text for the card; null hides the error box. The unlock callbacks
    // write it, and unlock() and the alternative button clear it.
    val error = remember { mutableStateOf<String?>(null) }
    // Face mode needs both the preference and an enrolled independent face, so a preference
    // without enrolment falls through to biometrics or the device credential.
    val faceMode = controller.isFaceLockPreferred() && controller.isIndependentFaceEnrolled()
    val showFace = remember { mutableStateOf(false) }
    // This value and faceMode are recomputed on every recomposition rather than remembered, so the
    // path always follows the controller's latest answers.
    val biometricAvailable = controller.biometricAvailability().available
    // The locked user is read only once per entry into composition, so later changes in the
    // controller are not reflected while the screen stays shown.
    val (userName, companyName) = remember { controller.lockedUser() }
    val cs = MaterialTheme.colorScheme
    val primary = cs.primary

    // Raise the biometric prompt shortly after the lock screen appears; face mode waits for a tap on the orb.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once and keeps the values from the first composition, so the
        // automatic prompt is never retried if availability changes later.
        if (!faceMode && biometricAvailable) {
            kotlinx.coroutines.delay(350)
            // The automatic prompt ignores its result, so a cancelled or failed first prompt shows
            // no error; only taps report errors.
            controller.authenticateBiometricUnlock(onError = {})
        }
    }

    if (showFace.value) {
        // Dismissing the dialog only hides it. A successful verification hides it and then
        // notifies the controller. An error sets the message but leaves showFace true, so the
        // dialog stays up.
        PelbevexFaceVerificationDialog(
            engine = controller.independentFace,
            title = "فتح التطبيق بالسمات الحيوية",
            onCancel = { showFace.value = false },
            onMatched = {
                showFace.value = false
                controller.onIndependentFaceAuthenticated()
            },
            onError = { error.value = it },
        )
    }

    // Live clock + Arabic date, refreshed every 20 seconds.
    val now = remember { mutableStateOf(Date()) }
    LaunchedEffect(Unit) {
        while (true) {
            // Updates come every 20 seconds rather than on the minute boundary, so the shown
            // minute can lag the real clock by up to 20 seconds.
            kotlinx.coroutines.delay(20_000)
            now.value = Date()
        }
    }
    // Keyed on now.value, the time and date strings and their formatters are rebuilt only when the
    // clock ticks. The 12-hour pattern has no AM/PM marker.
    val time = remember(now.value) { SimpleDateFormat("h:mm", Locale("ar")).format(now.value) }
    val date = remember(now.value) { SimpleDateFormat("EEEE، d MMMM", Locale("ar")).format(now.value) }

    // Pulsing halo behind the unlock orb.
    val pulse = rememberInfiniteTransition(label = "lock-pulse")
    // The halo scales from 1.0 to 1.12 over 1300 ms and reverses. At its peak, 112 dp × 1.12 ≈
    // 125.4 dp, which still fits inside the 132 dp container, so the halo is never clipped.
    val halo = pulse.animateFloat(
        initialValue = 1f,
        targetValue = 1.12f,
        animationSpec = infiniteRepeatable(tween(1300), RepeatMode.Reverse),
        label = "ring",
    )
    // The 92 dp orb sits inside the 112 dp halo, leaving a 10 dp ring on each side at rest.
    val orbSize = 92.dp
    val haloSize = 112.dp

    // Called by the orb click. It clears any old error before starting a new attempt, so a stale
    // message never sits next to a fresh prompt.
    fun unlock() {
        error.value = null
        // The branch order matches the icon and hint text below: face first, then biometrics, then
        // the device credential. If these three `when` blocks drift apart, the orb will show one
        // method and run another.
        when {
            faceMode -> showFace.value = true
            biometricAvailable -> controller.authenticateBiometricUnlock(onError = { error.value = it })
            else -> controller.authenticateAlternative(onError = { error.value = it })
        }
    }

    // The gradient runs from primary at the top to the theme background at the bottom, so the
    // white clock text always sits on the primary colour.
    Box(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(primary, primary.copy(alpha = 0.86f), cs.background))),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(36.dp))
            // Clock and date.
            Text(text = time, color = Color.White, fontSize = 64.sp, fontWeight = FontWeight.Light)
            Text(text = date, color = Color.White.copy(alpha = 0.88f), style = MaterialTheme.typography.titleMedium)
            // This spacer and the one after the card share the leftover height equally, which
            // centres the card between the clock and the sign-out link.
            Spacer(Modifier.weight(1f))

            // The width is capped at 440 dp, so on tablets the card stays narrow while
            // fillMaxWidth uses the full width on phones.
            androidx.compose.material3.Surface(
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                color = cs.surface,
                shadowElevation = 6.dp,
            ) {
            Column(
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
            // User avatar (initial) + greeting + active company.
            Box(
                modifier = Modifier.size(64.dp).clip(CircleShape).background(primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
            // The avatar shows the first character of the trimmed name; for example, " Sara Ali"
            // gives "S". A blank name falls back to "A".
            Text(
                text = if (userName.isBlank()) "A" else userName.trim().first().toString(),
                    color = primary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            }
            Spacer(Modifier.height(4.dp))
            // The greeting uses the text before the first space: "Sara Ali" gives "Sara", and a
            // name with no space is used whole. A blank name switches to a generic welcome-back
            // line.
            Text(
                text = if (userName.isNotBlank()) "مرحبًا، ${userName.substringBefore(' ')}" else "مرحبًا بعودتك",
                color = cs.onSurface,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank company name falls back to the fixed app label.
            Text(
                text = companyName.ifBlank { "PELBEVEX ERP" },
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(Icons.Filled.Lock, null, modifier = Modifier.size(14.dp), tint = cs.onSurfaceVariant)
                Text("التطبيق مقفل لحماية بياناتك", color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(18.dp))

            // Unlock orb with a pulsing halo: tap to unlock with face, fingerprint or device credential.
            Box(modifier = Modifier.size(132.dp), contentAlignment = Alignment.Center) {
            // The halo is drawn before the orb, so the orb paints on top and only the ring around
            // it shows.
            Box(Modifier.size(haloSize).scale(halo.value).clip(CircleShape).background(primary.copy(alpha = 0.10f)))
            // Clipping to a circle before clickable makes the touch ripple round. The click label
            // has only face and fingerprint variants.
            Box(
                modifier = Modifier
                    .size(orbSize)
                    .clip(CircleShape)
                    .background(primary)
                    .border(4.dp, Color.White.copy(alpha = 0.9f), CircleShape)
                    .clickable(
                        onClickLabel = if (faceMode) "فتح بالوجه" else "فتح بالبصمة",
                        role = Role.Button,
                    ) { unlock() },
                contentAlignment = Alignment.Center,
            ) {
            // The icon follows the same face, biometric, credential order as unlock(). Dialpad
            // marks the device-credential fallback.
            Icon(
                    imageVector = when {
                        faceMode -> Icons.Filled.Face
                        biometricAvailable -> Icons.Filled.Fingerprint
                        else -> Icons.Filled.Dialpad
                    },
                null,
                modifier = Modifier.size(52.dp),
                tint = Color.White,
            )
            }
            }
            Text(
                text = when {
                    faceMode -> "المس للفتح بالوجه"
                    biometricAvailable -> "المس للفتح بالبصمة"
                    else -> "المس للفتح بقفل الجهاز"
                },
                color = cs.onSurface,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )

            // The error box appears only when a message exists, and its spacer sits inside the let
            // block, so the layout does not change when there is no error.
            error.value?.let {
            Spacer(Modifier.height(6.dp))
            Surface(shape = RoundedCornerShape(12.dp), color = cs.errorContainer) {
            Text(
                text = it,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = cs.onErrorContainer,
                style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
            )
            }
            }

            // Alternative unlock with the device credential, offered when the orb uses face or biometrics.
            if (faceMode || biometricAvailable) {
            Spacer(Modifier.height(6.dp))
                // This button appears only when the orb uses face or biometrics. Otherwise the orb
                // already runs the device credential, and a second button would repeat it. Like
                // unlock(), it clears the error before starting.
                OutlinedButton(
                    onClick = {
                        error.value = null
                        controller.authenticateAlternative(onError = { error.value = it })
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                ) {
            Icon(Icons.Filled.Fingerprint, null)
                    Spacer(Modifier.size(8.dp))
                Text("فتح باستخدام قفل الجهاز", fontWeight = FontWeight.Bold)
            }
            }

            }
            }

            // This spacer balances the one above the card and pushes the sign-out link to the
            // bottom.
            Spacer(Modifier.weight(1f))
            // Sign-out link to switch accounts.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable(role = Role.Button) { onSignOut() }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
            Icon(Icons.Filled.SwitchAccount, null, modifier = Modifier.size(18.dp), tint = primary)
                Text("استخدم حسابًا آخر", color = primary, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            }
            // The bottom gap keeps the sign-out link's touch area away from the system-bar inset.
            Spacer(Modifier.height(18.dp))
        }
    }
}
