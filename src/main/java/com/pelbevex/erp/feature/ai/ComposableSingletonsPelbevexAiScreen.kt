/*
 * Holds fixed, parameterless composable lambdas for the AI chat screen: icons, a text label and a
 * two-line title. Each is created once as an object property, so callers can pass the same
 * instance as slot content, such as a button's icon, instead of building a new lambda on every
 * recomposition. None of them captures state. Colors come from AiInk, AiMuted and AiAccent, and
 * sizes are fixed dp values, so changing a tint or size here changes every place that uses that
 * lambda.
 */
package com.pelbevex.erp.feature.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsPelbevexAiScreen {
    /**
     * The Arabic strings are content descriptions that accessibility services read aloud; this one
     * labels the delete action, and the icon is drawn at 18 dp with the muted tint, like the copy,
     * share and retry icons below.
     */
    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "حذف", Modifier.size(18.dp), tint = AiMuted) }

    val menuIcon: @Composable () -> Unit = { Icon(Icons.Default.Menu, "القائمة", tint = AiInk) }

    val newChatIcon: @Composable () -> Unit = { Icon(Icons.Default.EditNote, "محادثة جديدة", tint = AiInk) }

    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع", tint = AiInk) }

    val webSearchLabel: @Composable () -> Unit = { Text("بحث الويب") }

    /**
     * A null content description marks the globe as decorative, so screen readers skip it.
     */
    val globeIcon: @Composable () -> Unit = { Icon(Icons.Default.Public, null, modifier = Modifier.size(17.dp)) }

    val cancelWebSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "إلغاء بحث الويب", modifier = Modifier.size(16.dp)) }

    val dictationIcon: @Composable () -> Unit = { Icon(Icons.Default.Mic, "إملاء صوتي", tint = AiInk) }

    /**
     * No tint is passed, so the send arrow takes Icon's default color, which is LocalContentColor
     * from the enclosing container.
     */
    val sendIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowUpward, "إرسال") }

    val promptsAndModelIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "طلبات جاهزة والنموذج", tint = AiInk) }

    /**
     * Stacks the agent name over a smaller 12 sp caption, start-aligned so the text follows the
     * layout direction and sits on the right in right-to-left layouts.
     */
    val agentTitle: @Composable () -> Unit = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("وكيل المهام", color = AiInk, fontWeight = FontWeight.Medium); Text("يقرأ بياناتك بالأدوات قبل أن يجيب", color = AiMuted, fontSize = 12.sp) } }

    val agentIcon: @Composable () -> Unit = { Icon(Icons.Default.SmartToy, null, tint = AiAccent) }

    /**
     * Same icon and description as the earlier plus icon, and the next two lambdas repeat the
     * earlier title and robot icon, so an edit to one copy does not reach the other.
     */
    val promptsAndModelIconCopy: @Composable () -> Unit = { Icon(Icons.Default.Add, "طلبات جاهزة والنموذج", tint = AiInk) }

    val agentTitleCopy: @Composable () -> Unit = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("وكيل المهام", color = AiInk, fontWeight = FontWeight.Medium); Text("يقرأ بياناتك بالأدوات قبل أن يجيب", color = AiMuted, fontSize = 12.sp) } }

    val agentIconCopy: @Composable () -> Unit = { Icon(Icons.Default.SmartToy, null, tint = AiAccent) }

    val copyIcon: @Composable () -> Unit = { Icon(Icons.Default.ContentCopy, "نسخ", modifier = Modifier.size(18.dp), tint = AiMuted) }

    val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, "مشاركة", modifier = Modifier.size(18.dp), tint = AiMuted) }

    val retryIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "إعادة", modifier = Modifier.size(18.dp), tint = AiMuted) }

    /**
     * A decorative 16 dp open-in-new icon in the accent tint, with a null description like the
     * globe icon.
     */
    val openInNewIcon: @Composable () -> Unit = { Icon(Icons.Default.OpenInNew, null, modifier = Modifier.size(16.dp), tint = AiAccent) }
}
