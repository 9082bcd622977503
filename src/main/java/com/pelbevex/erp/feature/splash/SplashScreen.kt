/*
 * Shows a branded launch surface while an AuthGateViewModel resolves the session state, then hands
 * the outcome to the caller. SplashScreen collects the gate's state and ignores CheckingSession.
 * Any other state is held until at least 700 ms after first composition, then mapped to either the
 * onboarding callback or onResolved with a user or null. LaunchBrandSurface only animates the logo
 * and knows nothing about the auth state.
 */
package com.pelbevex.erp.feature.splash

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pelbevex.erp.R
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.auth.AuthFlowState
import com.pelbevex.erp.feature.auth.AuthGateViewModel
import com.pelbevex.erp.ui.theme.toned
import kotlinx.coroutines.delay

@Composable
internal fun LaunchBrandSurface(
    modifier: Modifier = Modifier,
) {
    // Both animatables are remembered, so recomposition does not reset them; the logo starts
    // invisible and at 94% size.
    val brandAlpha = remember { Animatable(0f) }
    val brandScale = remember { Animatable(0.94f) }
    // The two effects run at the same time, so the fade finishes at 220 ms and the scale at 280
    // ms; keyed on Unit, they run once while the composable stays in the composition.
    LaunchedEffect(Unit) {
        brandAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 220),
        )
    }
    LaunchedEffect(Unit) {
        brandScale.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
        )
    }

    // The gradient is applied before the insets padding, so it fills behind the system bars while
    // the logo is centred in the safe area.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color.White, toned(0xFFF4FBFB), Color.White),
                ),
            )
            .padding(WindowInsets.safeDrawing.asPaddingValues()),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.pelbevex_company_logo),
            contentDescription = "PELBEVEX",
            modifier = Modifier
                .size(68.dp)
                .alpha(brandAlpha.value)
                .graphicsLayer(
                    scaleX = brandScale.value,
                    scaleY = brandScale.value,
                ),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
fun SplashScreen(
    graph: AppGraph,
    onNeedsOnboarding: () -> Unit,
    onResolved: (AuthUser?) -> Unit,
) {
    // viewModel() reuses any existing instance in the owner's store, so this factory only builds
    // the gate on the first call.
    val factory = remember(graph) {
        viewModelFactory {
            initializer { AuthGateViewModel(graph) }
        }
    }
    val gate: AuthGateViewModel = viewModel(factory = factory)
    val state by gate.state.collectAsStateWithLifecycle()
    // Taken once on first composition, this is the reference point for the minimum display time.
    val launchStartedAt = remember { SystemClock.elapsedRealtime() }

    // Keying on state cancels a pending delay when the state changes, so only the latest resolved
    // state triggers a callback.
    LaunchedEffect(state) {
        val resolved = state
        if (resolved == AuthFlowState.CheckingSession) {
            return@LaunchedEffect
        }

        // Keep the brand surface on screen for at least 700 ms after launch.
        val elapsed = SystemClock.elapsedRealtime() - launchStartedAt
        // If the state resolves 300 ms after launch, this waits 400 ms; at 900 ms, remaining is
        // -200 and navigation is immediate.
        val remaining = 700L - elapsed
        if (remaining > 0) {
            delay(remaining)
        }

        when (resolved) {
            // This branch is never reached because of the early return, but it keeps the when
            // exhaustive.
            AuthFlowState.CheckingSession -> Unit
            AuthFlowState.NeedsOnboarding -> onNeedsOnboarding()
            // Both login and verification report no user to the caller.
            AuthFlowState.NeedsLogin,
            AuthFlowState.NeedsVerification -> onResolved(null)
            is AuthFlowState.Authenticated -> onResolved(resolved.user)
        }
    }

    LaunchBrandSurface()
}
