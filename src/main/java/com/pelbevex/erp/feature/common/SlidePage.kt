package com.pelbevex.erp.feature.common

import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Fullscreen page with a slide-in/out transition.
 *
 * The screen lives in a [Dialog] that does not use the platform default width and does not
 * fit system windows, so it fills the app area edge-to-edge. The platform default
 * open/close animation is disabled (windowAnimations=0) so the only motion is the Compose
 * slide: it slides in from the end side (left in RTL) on open, and back to the end side on
 * close — a back press slides the page out too.
 *
 * @param onDismissRequest called once the close animation has finished.
 * @param content the page content; receives a `close` lambda that starts the close animation.
 */
@Composable
fun SlidePage(
    onDismissRequest: () -> Unit,
    content: @Composable (close: () -> Unit) -> Unit,
) {
    // Starts cleared (off-screen) and flips to "visible" on first show → slide in.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    // When targetState is false the exit animation plays; when it settles false we dismiss.
    val close: () -> Unit = remember(visibleState) { { visibleState.targetState = false } }

    // In RTL the end side is the left edge, so cleared = -width.
    val endIsLeft = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Everything inside this lambda is composed in the dialog's own window, so LocalView below
    // resolves to the dialog's view rather than the activity's.
    Dialog(
        // Back press: play the exit animation instead of dismissing right away.
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The page already slides via AnimatedVisibility below; the system default animation
        // for this window would stack on top, so clear it. Also drop the window's dim layer.
        val view = LocalView.current
        // SideEffect runs after every successful recomposition, so these window settings are
        // reapplied each time; if the parent is not a DialogWindowProvider, the safe casts skip
        // the block.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.apply {
                setWindowAnimations(0)
                // Clearing the flag and zeroing the dim amount are both done, so no dim shows even
                // if one setting alone would leave it.
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0f)
            }
        }

        // Close finished → tell the caller so it drops its "page is open" state.
        LaunchedEffect(visibleState.isIdle, visibleState.currentState) {
            // All three checks are needed: on open the state is false→true and not idle, so the
            // targetState check keeps the opening frame from dismissing. After close, the exit
            // runs and settles with current and target both false and idle, which is the only case
            // that calls back.
            if (visibleState.isIdle && !visibleState.currentState && !visibleState.targetState) {
                onDismissRequest()
            }
        }

        AnimatedVisibility(
            visibleState = visibleState,
            enter = slideInHorizontally(tween(300, easing = FastOutSlowInEasing)) {
                // The lambda receives the full width, so with a width of 1080 the page starts at
                // x=1080 in LTR or x=-1080 in RTL, fully off-screen.
                if (endIsLeft) -it else it
            },
            exit = slideOutHorizontally(tween(240, easing = FastOutSlowInEasing)) {
                // The exit offset uses the same sign as the enter offset, so the page leaves
                // toward the edge it came from, over 240 ms instead of 300 ms.
                if (endIsLeft) -it else it
            },
        ) {
            // The back press and the content share the same remembered close, so both go through
            // one exit path.
            content(close)
        }
    }
}
