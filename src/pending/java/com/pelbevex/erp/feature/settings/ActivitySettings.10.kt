/*
 * Shows a blocking full-screen dialog that reports setup progress for a chosen business activity,
 * plus a helper that forwards a setup step's route to a navigation callback. The overlay cannot be
 * dismissed by the user. It disappears only when the caller stops composing it. Its heading and
 * status line are rebuilt from the activity, step, title and total on every recomposition.
 */
package com.pelbevex.erp.feature.settings

import android.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.pelbevex.erp.data.BusinessActivity
import com.pelbevex.erp.data.SetupStep
import com.pelbevex.erp.feature.auth.DotsSquare
import com.pelbevex.erp.feature.auth.dotGround

/**
 * Hands the step's route string to the callback as is, with no checks here.
 */
private fun openRoute(onOpenRoute: (String) -> Unit, s: SetupStep) {
    onOpenRoute(s.route)
}

@Composable
private fun EngineOverlay(activity: BusinessActivity?, step: Int, title: String, total: Int) {
    // The empty dismiss request and both disabled dismiss flags mean back presses and outside taps
    // are ignored. usePlatformDefaultWidth = false lets the content span the full screen width.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Remove the platform dim layer and keep the screen on while the overlay is shown.
        val oid = LocalView.current
        // SideEffect runs after every successful composition, so these window settings are
        // reapplied each time. If the view's parent is not a DialogWindowProvider, the safe cast
        // yields null and nothing is changed.
        SideEffect {
            val window = (oid.parent as? DialogWindowProvider)?.window
            if (window != null) {
                window.setWindowAnimations(R.style.Animation_Dialog)
                window.setDimAmount(0f)
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        val ink = MaterialTheme.colorScheme.onSurface
        val muted = MaterialTheme.colorScheme.onSurfaceVariant
        // Full-screen dotted ground.
        Box(modifier = Modifier.fillMaxSize().dotGround(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The top weight 1f and bottom weight 1.2f split the leftover height, so the
                // content sits slightly above the vertical centre.
                Spacer(Modifier.weight(1f))

                // The selected activity's icon.
                activity?.let { ActivityBadge(it, 64) }

                Spacer(Modifier.height(20.dp))
                // A null activity drops both the badge above and the activity title from this
                // heading.
                Text(
                    if (activity != null) "جارٍ تهيئة التطبيق لـ«${activity.title}»" else "جارٍ تهيئة التطبيق",
                    color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(36.dp))
                // Dots square from the welcome screen.
                DotsSquare()
                Spacer(Modifier.height(24.dp))
                // Status line: the current phase + progress out of the total.
                // A blank title shows a neutral "يبدأ…" instead.
                val phase = title.ifBlank { "يبدأ…" }
                // step is shown one-based and capped at total. For example, step 0 of 5 shows 1/5,
                // and step 5 of 5 shows 5/5 rather than 6/5.
                val shown = (step + 1).coerceAtMost(total)
                Text("$phase  $shown/$total", color = muted, fontSize = 13.5.sp, textAlign = TextAlign.Center)

                Spacer(Modifier.weight(1.2f))
            }
        }
    }
}
