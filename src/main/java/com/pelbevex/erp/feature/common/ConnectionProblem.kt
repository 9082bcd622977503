/*
 * Maps a failure to a connection category and then to Arabic user-facing text and Compose error
 * views. connectionKind checks device connectivity first, then the exception type, then an
 * ApiException status code. friendlyError turns that category into one sentence. ConnectionProblem
 * draws a large animated card from a Throwable. ErrorLine works from a message string alone:
 * isConnectionMessage spots the phrases that friendlyError produces for the offline, server-down
 * and slow cases, and shows those as a compact card. Other messages are shown as plain red text.
 */
package com.pelbevex.erp.feature.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.core.network.ApiException
import com.pelbevex.erp.core.network.ApiNetworkException
import com.pelbevex.erp.core.network.humanHttpMessage

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

// ConnectionKind (NoInternet, ServerDown, Slow, NoAccess, Other) stands in ConnectionKind.kt.

// States that mean our API is not reachable because IT is down, not because the user is offline.
private val ServerDownCodes = setOf(502, 503, 520, 521, 523, 525, 526, 530, 0)
/**
 * Status codes that ApiException can carry and that map to the Slow kind, for example 504 (gateway
 * timeout).
 */
private val SlowCodes = setOf(408, 504, 522, 524)
/**
 * Status codes that map to NoAccess. For these, friendlyError asks humanHttpMessage for the
 * wording instead of using a fixed sentence.
 */
private val NoAccessCodes = setOf(401, 403, 423)

/**
 * These phrases are the start of the sentences friendlyError returns for ServerDown and Slow, and
 * the whole NoInternet sentence. So isConnectionMessage recognises friendlyError's own output when
 * it is passed back in as a string.
 */
private val ConnectionWords = listOf(
    "الخادم غير متصل", "الخادم تأخر",
    "تعذر الاتصال بالخادم", "تعذر الوصول إلى الخادم",
    "تعذر إنشاء اتصال آمن", "لا يوجد اتصال بالإنترنت",
)

/**
 * Reports whether the active network claims internet capability. It does not probe the API.
 */
private fun online(context: Context): Boolean {
    return runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        // activeNetwork can be null when no network is up. getNetworkCapabilities then yields null
        // caps, and the elvis on the next line makes the result false, meaning offline.
        val net = cm.activeNetwork
        val caps = cm.getNetworkCapabilities(net)
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }.getOrDefault(true)   // if we cannot check, assume online and describe the real problem
}

/** Work out which kind of connection problem this is. */
fun connectionKind(context: Context, error: Throwable?): ConnectionKind {
    // Unwrap ApiNetworkException to its cause so the branches below see the original error.
    if (!online(context)) return ConnectionKind.NoInternet
    // Recurses on the wrapped cause. A null cause reaches the when with a null error and ends as
    // Other. For example, an ApiNetworkException wrapping a SocketTimeoutException ends as Slow.
    if (error is ApiNetworkException) return connectionKind(context, error.cause)
    return when {
        // These exception types, and SocketTimeoutException, are IOException subclasses. They must
        // be tested before the IOException catch-all below, or every one of them would become
        // ServerDown.
        error is UnknownHostException || error is ConnectException || error is SSLException ->
            ConnectionKind.ServerDown
        error is SocketTimeoutException -> ConnectionKind.Slow
        // ApiException is tested before the IOException catch-all, so its status code decides the
        // kind. For example, 403 gives NoAccess and 500 falls to Other.
        error is ApiException -> when (error.statusCode) {
            // Our API reported a real status.
            in ServerDownCodes -> ConnectionKind.ServerDown
            in SlowCodes -> ConnectionKind.Slow
            in NoAccessCodes -> ConnectionKind.NoAccess
            else -> ConnectionKind.Other
        }
        // Any remaining I/O failure with no more specific match is treated as the server being
        // unreachable.
        error is IOException -> ConnectionKind.ServerDown
        else -> ConnectionKind.Other
    }
}

/** Turn any exception into one short user-facing sentence. */
fun friendlyError(context: Context, error: Throwable?, fallback: String = "تعذر إكمال الطلب."): String {
    // connectionKind runs again here, including a fresh connectivity check. The result reflects
    // the network state at the moment of this call.
    return when (connectionKind(context, error)) {
        ConnectionKind.NoInternet -> "لا يوجد اتصال بالإنترنت."
        ConnectionKind.ServerDown -> "الخادم غير متصل حاليًا."
        ConnectionKind.Slow -> "الخادم تأخر في الرد."
        // Only an ApiException can supply a status code to humanHttpMessage. Any other error that
        // reaches NoAccess gets the fixed sentence.
        ConnectionKind.NoAccess ->
            (error as? ApiException)?.let { humanHttpMessage(it.statusCode, "") }
                ?: "ليست لديك صلاحية."
        ConnectionKind.Other -> {
            // Raw messages are filtered. For example, "HTTP 500 Internal" or "java.io.Exception:
            // x" become fallback, while a plain server sentence is shown unchanged.
            val m = error?.message
            // Only show the error message if it is not blank. Reject messages mentioning
            // "Exception" and "HTTP 500"-style codes.
            if (m.isNullOrBlank() ||
                m.contains("Exception") ||
                m.startsWith("HTTP ")) fallback else m
        }
    }
}

/**
 * A full-card connection problem state with a clear message and an optional retry action.
 */
@Composable
fun ConnectionProblem(
    error: Throwable?,
    modifier: Modifier = Modifier,
    fallback: String = "تعذر إكمال الطلب.",
    onRetry: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    // The kind is keyed on error alone. It is recomputed when a different error instance arrives,
    // not when connectivity changes while the same error is shown.
    val kind = remember(error) { connectionKind(ctx, error) }
    // NoAccess and Other take their body from friendlyError, so fallback only affects those two
    // cases. The other kinds use fixed titles and hints.
    val (icon, title, body) = when (kind) {
        ConnectionKind.NoInternet -> Triple(
            Icons.Filled.WifiOff, "لا يوجد اتصال بالإنترنت",
            "تحقق من الواي فاي أو بيانات الجوال، ثم أعد المحاولة.")
        ConnectionKind.ServerDown -> Triple(
            Icons.Filled.CloudOff, "الخادم غير متصل حاليًا",
            "أعد المحاولة بعد قليل.")
        ConnectionKind.Slow -> Triple(
            Icons.Filled.CloudOff, "الخادم تأخر في الرد",
            "الاتصال بطيء الآن. أعد المحاولة.")
        ConnectionKind.NoAccess -> Triple(
            Icons.Filled.Lock, "لا يمكن فتح هذه الصفحة",
            friendlyError(ctx, error, fallback))
        ConnectionKind.Other -> Triple(
            Icons.Filled.ErrorOutline, "تعذر إكمال الطلب",
            friendlyError(ctx, error, fallback))
    }
    // One tone colours the icon and both halo circles. NoAccess and Other each get their own
    // colour, and the three network kinds share a third.
    val tone = when (kind) {
        ConnectionKind.NoAccess -> Color(0xFFB45309)
        ConnectionKind.Other -> Color(0xFFB42318)
        else -> Color(0xFF1D5FA8)
    }
    // The transition runs for as long as this composable is shown. It moves the scale from 0.94 to
    // 1.04 over 1400 ms, then back, forever.
    val pulse = rememberInfiniteTransition(label = "problem")
    val pulseScale by pulse.animateFloat(
        initialValue = 0.94f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            modifier = Modifier
                .size(132.dp)
                .graphicsLayer {
                    // The scale is applied in graphicsLayer, so only drawing changes. The 132dp
                    // layout slot stays fixed and nearby text does not shift as it pulses.
                    scaleX = pulseScale
                    scaleY = pulseScale
                }
                .clip(CircleShape)
                .background(tone.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            // The inner 92dp circle is not inside graphicsLayer's scope of its own, but it sits in
            // the scaled parent, so it pulses together with the outer halo.
            Box(
                modifier = Modifier
                    .size(92.dp)
                    .clip(CircleShape)
                    .background(tone.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, tint = tone, modifier = Modifier.size(46.dp))
            }
        }
        Spacer(Modifier.height(22.dp))
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(8.dp))
        Text(body, fontSize = 14.sp, lineHeight = 21.sp, textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The retry button and its spacer appear only when a callback is given. Without one, the
        // card ends at the body text.
        if (onRetry != null) {
            Spacer(Modifier.height(22.dp))
            Button(onClick = onRetry, shape = RoundedCornerShape(24.dp),
                modifier = Modifier.heightIn(min = 46.dp)) {
                Text("إعادة المحاولة", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * A compact inline line. If the message is a connection problem it shows an icon card with one
 * Arabic reason. Other messages are shown as plain small text.
 */
@Composable
fun ErrorLine(message: String?, modifier: Modifier = Modifier, onRetry: (() -> Unit)? = null) {
    // A null or blank message draws nothing at all, not even an empty row.
    if (message.isNullOrBlank()) return
    val ctx = LocalContext.current
    // A plain line for ordinary, non-network errors.
    if (!isConnectionMessage(message)) {
        // This check is stricter than the one in friendlyError. It needs "HTTP " followed by three
        // digits at the start, so "HTTP error" is shown as is, while "HTTP 404 ..." becomes the
        // generic sentence.
        val text = if (message.contains("Exception") || Regex("^HTTP \\d{3}").containsMatchIn(message))
            "تعذر إكمال الطلب." else message
        Text(text, color = Color(0xFFB42318), fontSize = 13.sp,
            modifier = modifier.padding(vertical = 2.dp))
        return
    }
    // A card for network problems, telling whether the phone is offline or the server is unreachable.
    val offline = !online(ctx)
    // Offline is decided from the device's current state, not from the message. A server-down
    // message shown while the phone is offline still gets the no-internet icon and title.
    val icon = if (offline) Icons.Filled.WifiOff else Icons.Filled.CloudOff
    val title = when {
        offline -> "لا يوجد اتصال بالإنترنت"
        // A message containing the "delayed" word from the Slow sentence gets the slow title. Any
        // other connection phrase falls to the server-down title.
        message.contains("تأخر") -> "الخادم تأخر في الرد"
        else -> "الخادم غير متصل حاليًا"
    }
    // The subtitle has only two forms. When online, it mentions cached data and retrying later,
    // whichever server title was chosen.
    val sub = if (offline) "تحقق من الواي فاي أو بيانات الجوال."
        else "تظهر آخر بيانات محفوظة إن وُجدت. أعد المحاولة بعد قليل."
    val tone = Color(0xFF1D5FA8)
    Surface(
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = tone.copy(alpha = 0.07f),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(tone.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, tint = tone, modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take the width left over between the icon and the
            // optional retry button, so long titles wrap instead of pushing the button off.
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface)
                Text(sub, fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (onRetry != null) {
                TextButton(onClick = onRetry) { Text("إعادة المحاولة") }
            }
        }
    }
}

/**
 * Matching is by plain substring. Any message that contains one of the phrases counts, wherever
 * the phrase appears in it.
 */
fun isConnectionMessage(message: String?): Boolean =
    !message.isNullOrBlank() && ConnectionWords.any { message.contains(it) }
