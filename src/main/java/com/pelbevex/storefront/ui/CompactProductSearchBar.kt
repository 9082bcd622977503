/*
 * Draws a single-line, pill-shaped product search field with a leading search or clear icon and
 * optional trailing barcode, voice and camera buttons. The field is fully controlled: it shows
 * `query`, and every edit, including the clear action, goes back through `onQueryChange`. The
 * caller must feed the new value back for the text to change. Each trailing button appears only
 * when its flag or callback allows it. The barcode button draws its own glyph on a canvas instead
 * of using an icon.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** شريط بحث مدمج مع أيقونات البحث الصوتي والبحث بصورة وماسح الباركود الاختياري. */
@Composable
fun CompactProductSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    hint: String,
    onVoiceSearch: () -> Unit,
    onVisualSearch: () -> Unit,
    visualSearching: Boolean = false,  // يُرسَم الدوّار داخل أيقونة الكاميرا
    voiceSearchEnabled: Boolean = true,
    cameraSearchEnabled: Boolean = true,
    glass: Boolean = false,
    modifier: Modifier = Modifier,
    containerColor: Color = Color(0xFFF1EEE7),
    textColor: Color = StoreAmazon.Ink,
    onBarcodeScan: (() -> Unit)? = null
) {
    // An Int argument to RoundedCornerShape is a percentage, so 50 rounds each end into a half
    // circle at the 44dp bar height.
    val searchShape = RoundedCornerShape(50)
    // In glass mode the passed containerColor is ignored and a translucent white is used instead.
    val barColor =
        if (glass) Color.White.copy(alpha = 0.42f) else containerColor
    // The dimmed text color is shared by the leading icon, the hint and the progress spinner, so
    // they always match textColor's hue.
    val muted = textColor.copy(alpha = 0.78f)

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = searchShape,
        color = barColor,
        border = null,
        shadowElevation = 0.dp,
        tonalElevation = 0.dp
    ) {
        // يُفرض اتجاه RTL على محتوى الشريط
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // Layout direction is forced to RTL, so the first child sits at the right edge and the
        // 14dp start padding is on the right. The search or clear icon is therefore at the right
        // and the trailing buttons are at the left.
        Row(
            Modifier
                .fillMaxSize()
                .padding(start = 14.dp, end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The test is isEmpty, not isBlank, so any typed character, even a space, switches the
            // search icon to the clear control.
            if (query.isEmpty()) {
                Icon(
                    Icons.Default.Search,
                    null,
                    Modifier.size(22.dp),
                    tint = muted
                )
            } else {
                // The clip comes before clickable so the press ripple is confined to a circle
                // rather than the square bounds.
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .clickable(onClickLabel = "إلغاء البحث") {
                            // Clearing only asks the caller to set an empty query, and the field
                            // stays as it is until the caller passes "" back.
                            onQueryChange("")
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "إلغاء البحث",
                        Modifier.size(22.dp),
                        tint = muted
                    )
                }
            }
            Spacer(Modifier.width(4.dp))
            // The weight lets the text field take all width left after the fixed-size icons and
            // buttons.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(
                    color = textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Start
                ),
                cursorBrush = SolidColor(textColor),
                decorationBox = { innerTextField ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                        // The hint test uses isBlank while the icon test uses isEmpty. For a query
                        // of " ", the clear icon is shown and the hint is also drawn behind the
                        // space.
                        if (query.isBlank()) {
                            Text(
                                hint,
                                color = muted,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // The inner field is always composed, even under the hint, so the cursor
                        // and input stay live while the hint is visible.
                        innerTextField()
                    }
                }
            )
            // A null callback hides the barcode button entirely rather than showing a disabled
            // one.
            if (onBarcodeScan != null) {
                IconButton(onClick = onBarcodeScan, modifier = Modifier.size(36.dp)) {
                    BarcodeGlyph(textColor, Modifier.size(22.dp, 18.dp))
                }
            }
            // البحث الصوتي
            if (voiceSearchEnabled) {
                IconButton(onClick = onVoiceSearch, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Default.Mic,
                        contentDescription = "البحث الصوتي",
                        Modifier.size(20.dp),
                        tint = Color(0xFF2563EB)
                    )
                }
            }
            if (cameraSearchEnabled) {
                // While visualSearching is true, the button is disabled so repeated taps cannot
                // call onVisualSearch again, and a spinner takes the icon's place.
                IconButton(onClick = onVisualSearch, enabled = !visualSearching, modifier = Modifier.size(36.dp)) {
                    if (visualSearching) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(19.dp),
                            strokeWidth = 1.8.dp,
                            color = muted
                        )
                    } else {
                        Icon(
                            StoreGlyphs.LensCamera,
                            contentDescription = "البحث بصورة",
                            Modifier.size(20.dp),
                            tint = Color(0xFF2563EB)
                        )
                    }
                }
            }
        }  // Row
        }  // Rtl
    }
}

/** رمز الباركود: أشرطة متناوبة العرض يعبرها خط ليزر أحمر في المنتصف. */
@Composable
private fun BarcodeGlyph(ink: Color, modifier: Modifier) {
    // Canvas carries no accessibility text of its own, so the description is attached through
    // semantics on the modifier.
    Canvas(modifier.semantics { contentDescription = "مسح الباركود" }) {
        val w = size.width; val h = size.height
        val pattern = floatArrayOf(2f, 1f, 1f, 3f, 1f, 2f, 1f, 1f, 2f, 1f, 3f, 1f, 1f, 2f)
        // The units sum to 22, so bar0 is the width of one unit. At w = 44px, each unit is 2px,
        // and the whole pattern spans exactly w.
        val sum = pattern.sum(); val bar0 = w / sum; var x = 0f
        // Even indices are drawn as bars and odd indices are left as gaps. x advances for both, so
        // the pattern runs from 0 to w.
        pattern.forEachIndexed { i, unit ->
            if (i % 2 == 0) drawRect(ink, Offset(x, 0f), Size(bar0 * unit, h))
            x += bar0 * unit
        }
        val laser = Color(0xFFFF1F1F)
        // The line overshoots each edge by 1px so no gap shows at the sides. Its strokeWidth is in
        // pixels, so multiplying by density gives a 2.2dp-thick line.
        drawLine(laser, Offset(-1f, h/2f), Offset(w+1f, h/2f), strokeWidth = 2.2f * density)
    }
}
