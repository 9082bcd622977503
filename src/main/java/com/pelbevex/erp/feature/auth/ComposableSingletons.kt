/*
 * Holds fixed composable lambdas for the auth welcome screen: icon slots, a three-dot loading
 * indicator and button text. Each is created once and reused, so callers always pass the same
 * instance. None reads outside mutable state; the loader's animation is kept inside its own
 * lambda.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * كاش للـ lambdas الثابتة (لا يُلتقَط داخلها أي state متغيّر) —
 * يطابق نمط ComposableSingletons المولَّد من Compose compiler.
 */
internal object ComposableSingletons {

    internal object WelcomeAuth {
        internal val googleMark = @Composable { OfficialGoogleBrandMark(Modifier.size(20.dp)) }

        internal val emailIcon = @Composable {
            // A null content description gives accessibility services no label for this icon, so
            // the surrounding control must carry the label.
            Icon(Icons.Outlined.Email, null, Modifier.size(21.dp), tint = Ink)
        }
        internal val fingerprintIcon = @Composable {
            Icon(Icons.Outlined.Fingerprint, null, Modifier.size(21.dp), tint = Ink)
        }
        // Three-dot loader: the dot matching the current phase is fully opaque.
        internal val loadingDots = @Composable {
            val t = rememberInfiniteTransition(label = "dots")
            // phase runs from 0 to 3 over 1100 ms and then jumps back to 0. The tween uses the
            // default easing, so the three dots are not lit for equal times.
            val phase by t.animateFloat(
                0f, 3f, infiniteRepeatable(animation = tween(1100), repeatMode = RepeatMode.Restart), label = "phase"
            )
            Row(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterVertically) {
                repeat(3) { i ->
                    val lit = phase.toInt() == i
                    Box(
                        Modifier.padding(horizontal = 3.dp).size(7.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = if (lit) 1f else 0.45f))
                    )
                }
            }
        }

        /**
         * Sized at 19 dp, just under the 20 to 21 dp marks above.
         */
        internal val fourSquaresMark = @Composable { FourSquares(Modifier.size(19.dp)) }

        // Text content of a TextButton, hence the RowScope receiver.
        internal val continueInBrowserLabel: @Composable RowScope.() -> Unit = { Text("المتابعة عبر المتصفح") }
    }
}
