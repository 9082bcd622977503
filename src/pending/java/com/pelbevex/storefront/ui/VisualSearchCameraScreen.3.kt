/*
 * Renders pieces of a visual-search camera screen: a white corner-bracket focus frame, a round
 * side button and a bottom results panel. The frame is drawn from fractions of its canvas size, so
 * it scales to whatever modifier size it is given. The panel creates a list scroll state and
 * passes it, along with the matches, currency, summary, analyzing flag and callbacks, to
 * CameraResultsPanelContent inside a white surface.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.pelbevex.storefront.model.StoreProduct

@Composable
private fun ProductFocusFrame(modifier: Modifier = Modifier) {
    val frameColor = Color.White
    Canvas(modifier = modifier) {
        // Bracket corners sit at fixed fractions of the canvas: for a 1000×1000 canvas, left=100,
        // right=900, top=180, bottom=700 and each arm is 160 long, so the frame is taller-offset
        // toward the upper part.
        val left = size.width * 0.10f
        val right = size.width * 0.90f
        val top = size.height * 0.18f
        val bottom = size.height * 0.70f
        val arm = size.width * 0.16f
        // Stroke width is in raw pixels, not dp, so lines look thinner on higher-density screens.
        val stroke = 6f

        // Draws one L-shaped corner bracket: a horizontal arm, then a vertical arm.
        fun corner(x: Float, y: Float, xDir: Int, yDir: Int) {
            drawLine(
                color = frameColor,
                start = Offset(x, y),
                end = Offset(x + xDir * arm, y),
                strokeWidth = stroke
            )
            drawLine(
                color = frameColor,
                start = Offset(x, y),
                end = Offset(x, y + yDir * arm),
                strokeWidth = stroke
            )
        }

        // Direction signs point each arm inward: the top-right call at x=900 with xDir -1 draws
        // its horizontal arm back to 740.
        corner(left, top, 1, 1)
        corner(right, top, -1, 1)
        corner(left, bottom, 1, -1)
        corner(right, bottom, -1, -1)
    }
}

@Composable
private fun CameraSideButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit
) {
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(54.dp),
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = Color(0xFFF1EEE7),
            contentColor = Color(0xFF1F1E1D)
        )
    ) {
        Icon(icon, contentDescription = description)
    }
}

@Composable
private fun CameraResultsPanel(
    modifier: Modifier = Modifier,
    matches: List<StoreProduct>,
    currency: String,
    summary: String,
    analyzing: Boolean,
    onAdd: (StoreProduct) -> Unit,
    onOpenProduct: (StoreProduct) -> Unit,
    onRetake: () -> Unit,
    onShowAllMatches: () -> Unit
) {
    // Remembered here so the matches list keeps its scroll position across recompositions of this
    // panel.
    val visualMatchesScrollState = rememberLazyListState()

    // Only the top corners are rounded and navigation-bar padding keeps content above the system
    // bar; zero tonal elevation keeps the white color untinted while the shadow still shows.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 14.dp
    ) {
        CameraResultsPanelContent(
            summary = summary,
            matches = matches,
            scrollState = visualMatchesScrollState,
            currency = currency,
            onAdd = onAdd,
            onOpenProduct = onOpenProduct,
            onShowAllMatches = onShowAllMatches,
            analyzing = analyzing,
            onRetake = onRetake
        )
    }
}
