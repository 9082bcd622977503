/*
 * Turns install failures into short lines a person can act on, and draws the install progress UI.
 * failureLine sorts a Throwable into one of four outcomes: a Plain keeps its own message, HTTP 401
 * gets the session line, and I/O errors or gateway-style status codes are split by the active
 * network's capabilities. InstallFailure reads the per-key short line and detailed reason from
 * AppInstaller's maps, and reveals the reason only under the generic line. InstallRing and
 * InstallLine render a progress value in 0..1 as a wavy arc and as a percentage pill.
 */
package com.pelbevex.erp.feature.apps

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.network.ApiException
import java.io.IOException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Generic line for a failed install. */
internal const val INSTALL_FAILED = "تعذر التثبيت، حاول مرة أخرى."

/** The installed copy is signed with a key the server does not hold, so it can't be updated in place. */
internal const val KEY_UNKNOWN =
    "النسخة المثبتة على هذا الجوال موقّعة بمفتاح غير محفوظ على الخادم، فلا تُحدَّث فوقها. لم يُحذف شيء؛ تواصل مع دعم ExampleSoft."

/** Shown when the device has no network with internet capability. */
internal const val NO_INTERNET =
    "لا يوجد اتصال بالإنترنت على جوالك. شغّل Wi-Fi أو بيانات الجوال، ثم اضغط «تثبيت» مرة أخرى."

/**
 * Shown when the active network reports internet capability but the platform has not validated it.
 */
internal const val NO_INTERNET_ON_NETWORK =
    "جوالك متصل بشبكة لكنها بلا إنترنت. تأكد من الراوتر أو رصيد الباقة، ثم حاول مرة أخرى."

/** The session on this device has expired (HTTP 401). */
internal const val SESSION_ENDED =
    "انتهت جلستك على هذا الجوال. سجّل الخروج ثم ادخل من جديد، وبعدها ثبّت التطبيق."

/** The device's network is validated, yet the connection or the server failed. */
internal const val UNREACHABLE =
    "انقطع الاتصال أثناء التثبيت أو تعذر الوصول إلى الخادم الآن. حاول مرة أخرى بعد قليل."

/** One short line for a failed install, turning the raw failure into
 *  something a person can act on. */
internal fun failureLine(context: Context, e: Throwable): String {
    // A Plain failure already carries display text, so it is returned as is; a null message yields
    // an empty string.
    if (e is Plain) return e.message.orEmpty()
    val code = (e as? ApiException)?.statusCode
    // Only an ApiException has a status code; any other throwable gives null here, so it can never
    // match 401 or the gateway codes below.
    val session = code == 401
    if (session) {
        return "انتهت جلستك على هذا الجوال. سجّل الخروج ثم ادخل من جديد، وبعدها ثبّت التطبيق."
    }
    // A failure counts as a connection problem when it is an IOException, directly wraps one, or
    // carries a status from this set. For example, a 503 ApiException goes on to the network
    // check, while a 500 gets the generic line.
    val network = e is IOException ||
        e.cause is IOException ||
        code in setOf(502, 503, 504, 520, 521, 522, 523, 524, 530)
    if (!network) return "تعذر التثبيت، حاول مرة أخرى."

    // Looks like a connection problem. If the device's network is
    // validated and reaches the internet, the break is on the server
    // side, and "check Wi-Fi" would be the wrong advice.
    val manager = context.getSystemService(ConnectivityManager::class.java)
    // Any exception from the lookup, or a null manager, leaves capabilities null, and that selects
    // NO_INTERNET below.
    val capabilities = runCatching {
        manager?.getNetworkCapabilities(manager.activeNetwork)
    }.getOrNull()
    val hasTransport = capabilities != null &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // VALIDATED is checked only when INTERNET is present. The three outcomes are: no INTERNET,
    // INTERNET with VALIDATED, and INTERNET without VALIDATED.
    val kernelValidated = hasTransport &&
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    return when {
        !hasTransport -> NO_INTERNET
        kernelValidated -> UNREACHABLE
        else -> NO_INTERNET_ON_NETWORK
    }
}

/**
 * The failure line for [key] and, right under it, the detailed reason
 * with a copy button. The reason is shown to the system owner, or after
 * a long press on the line; another long press hides it again.
 */
@Composable
internal fun InstallFailure(graph: AppGraph, key: String) {
    // Both maps are looked up by the same key: reasons holds the detailed text and lines holds the
    // short one.
    val reasons by AppInstaller.reasons.collectAsState()
    val failures by AppInstaller.lines.collectAsState()
    var owner by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf(false) }
    // Runs once when this enters composition. A failed or absent user lookup leaves owner false,
    // so the reason stays hidden until a long press.
    LaunchedEffect(Unit) {
        owner = runCatching { graph.authRepository.currentUser().getOrNull()?.isSystemOwner == true }
            .getOrDefault(false)
    }
    val context = LocalContext.current
    // Without a stored line, the generic failure text is shown.
    val line = failures[key] ?: "تعذر التثبيت، حاول مرة أخرى."
    // A long press toggles open, which reveals or hides the reason block for users who are not the
    // system owner.
    Text(
        text = line,
        fontSize = 13.sp,
        color = Color(0xFFB42318),
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 2.dp)
            .pointerInput(Unit) { detectTapGestures(onLongPress = { open = !open }) },
    )
    val reason = reasons[key]
    // The reason is offered only under the generic line. Specific lines such as NO_INTERNET
    // already say what to do, so their reason stays hidden even for the owner.
    val detailedFailure = line == "تعذر التثبيت، حاول مرة أخرى."
    if (reason != null && detailedFailure && (owner || open) &&
        reason.isNotBlank()
    ) {
        // Keyed on reason, so a new reason resets the button label to its uncopied text.
        var copied by remember(reason) { mutableStateOf(false) }
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            shape = RoundedCornerShape(10.dp),
            color = Color(0xFFF2F3F5),
        ) {
            Column(Modifier.padding(10.dp)) {
                SelectionContainer {
                    Text(reason, fontSize = 11.5.sp, color = Color(0xFF475467),
                        lineHeight = 16.sp)
                }
                // Copies the raw reason as plain text and flips the label, which stays flipped
                // until the reason changes.
                TextButton(onClick = {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("install", reason))
                    copied = true
                }) {
                    Text(
                        if (copied) "نُسخ" else "نسخ",
                        fontSize = 12.5.sp,
                    )
                }
            }
        }
    }
}

/**
 * A ring around [icon]. Without progress only the icon is shown; while
 * progress is still near zero a wavy quarter arc turns around it,
 * otherwise a wavy arc sweeps to the animated progress. With a ring,
 * the icon is drawn at 72% of [size].
 */
@Composable
internal fun InstallRing(progress: Float?, size: Dp, icon: @Composable (Dp) -> Unit) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // Null progress means the icon fills the whole size, and no ring or animations are
        // created.
        if (progress == null) {
            icon(size)
            return@Box
        }
        // The arc eases toward each new progress value rather than jumping to it.
        val shown by animateFloatAsState(targetValue = progress, label = "install-ring")
        // One full turn every 1400 ms at constant speed; this is read only while waiting.
        val rotation by rememberInfiniteTransition(label = "install-wait").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing)),
            label = "install-turn",
        )
        val color = MaterialTheme.colorScheme.primary
        val track = color.copy(alpha = 0.16f)
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 3.2.dp.toPx()
            val wave = 1.3.dp.toPx()
            // Inset by half the stroke and by the wave amplitude, so the rippled stroke stays
            // inside the box. For a 48 dp ring, radius is 24 - 1.6 - 1.3 = 21.1 dp.
            val radius = this.size.minDimension / 2f - stroke / 2f - wave
            val center = Offset(this.size.width / 2f, this.size.height / 2f)
            drawCircle(track, radius, center, style = Stroke(stroke))
            // Progress at or below 0.2% counts as not yet started and gives a spinning 90° arc.
            // Otherwise the arc starts at the top (-90°, since y grows downward) and sweeps 360 ×
            // shown, so 0.25 gives 90°.
            val waiting = shown <= 0.002f
            val start = if (waiting) rotation - 90f else -90f
            val sweep = if (waiting) 90f else 360f * shown
            val path = Path()
            // Two points per degree keep the ripple smooth: a quarter arc uses 180 segments and a
            // full ring uses 720. The minimum of 2 covers tiny sweeps.
            val steps = (sweep * 2f).toInt().coerceAtLeast(2)
            for (i in 0..steps) {
                val degrees = start + sweep * i / steps
                val angle = degrees * PI.toFloat() / 180f
                // Fourteen sine periods per full turn, each pushing the radius in or out by up to
                // the wave amplitude.
                val ripple = sin(angle * 14f) * wave
                val r = radius + ripple
                val x = center.x + cos(angle) * r
                val y = center.y + sin(angle) * r
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, color, style = Stroke(
                width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round,
            ))
        }
        // Drawn after the Canvas so it sits on top, shrunk to fit inside the ring.
        icon(size * 0.72f)
    }
}

/** Pill showing the install percentage. */
@Composable
internal fun InstallLine(progress: Float) {
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)) {
        // toInt truncates, so 0.999 shows 99% and only a full 1.0 shows 100%.
        Text(
            "جارٍ التثبيت  ${(progress * 100).toInt()}%",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            fontSize = 12.5.sp,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
        )
    }
}
