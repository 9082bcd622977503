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
    val `lambda-1255095370`: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "حذف", Modifier.size(18.dp), tint = AiMuted) }

    val `lambda-1609658513`: @Composable () -> Unit = { Icon(Icons.Default.Menu, "القائمة", tint = AiInk) }

    val `lambda-1003146742`: @Composable () -> Unit = { Icon(Icons.Default.EditNote, "محادثة جديدة", tint = AiInk) }

    val `lambda1793329857`: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع", tint = AiInk) }

    val `lambda-416557138`: @Composable () -> Unit = { Text("بحث الويب") }

    /**
     * A null content description marks the globe as decorative, so screen readers skip it.
     */
    val `lambda2143638962`: @Composable () -> Unit = { Icon(Icons.Default.Public, null, modifier = Modifier.size(17.dp)) }

    val `lambda1709946163`: @Composable () -> Unit = { Icon(Icons.Default.Close, "إلغاء بحث الويب", modifier = Modifier.size(16.dp)) }

    val `lambda-1125298800`: @Composable () -> Unit = { Icon(Icons.Default.Mic, "إملاء صوتي", tint = AiInk) }

    /**
     * No tint is passed, so the send arrow takes Icon's default color, which is LocalContentColor
     * from the enclosing container.
     */
    val `lambda1108919213`: @Composable () -> Unit = { Icon(Icons.Default.ArrowUpward, "إرسال") }

    val `lambda-418794993`: @Composable () -> Unit = { Icon(Icons.Default.Add, "طلبات جاهزة والنموذج", tint = AiInk) }

    /**
     * Stacks the agent name over a smaller 12 sp caption, start-aligned so the text follows the
     * layout direction and sits on the right in right-to-left layouts.
     */
    val `lambda-1338871048`: @Composable () -> Unit = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("وكيل المهام", color = AiInk, fontWeight = FontWeight.Medium); Text("يقرأ بياناتك بالأدوات قبل أن يجيب", color = AiMuted, fontSize = 12.sp) } }

    val `lambda75782715`: @Composable () -> Unit = { Icon(Icons.Default.SmartToy, null, tint = AiAccent) }

    /**
     * Same icon and description as the earlier plus icon, and the next two lambdas repeat the
     * earlier title and robot icon, so an edit to one copy does not reach the other.
     */
    val `lambda-410509128`: @Composable () -> Unit = { Icon(Icons.Default.Add, "طلبات جاهزة والنموذج", tint = AiInk) }

    val `lambda159664993`: @Composable () -> Unit = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("وكيل المهام", color = AiInk, fontWeight = FontWeight.Medium); Text("يقرأ بياناتك بالأدوات قبل أن يجيب", color = AiMuted, fontSize = 12.sp) } }

    val `lambda-1862701596`: @Composable () -> Unit = { Icon(Icons.Default.SmartToy, null, tint = AiAccent) }

    val `lambda-1903136481`: @Composable () -> Unit = { Icon(Icons.Default.ContentCopy, "نسخ", modifier = Modifier.size(18.dp), tint = AiMuted) }

    val `lambda-296233592`: @Composable () -> Unit = { Icon(Icons.Default.Share, "مشاركة", modifier = Modifier.size(18.dp), tint = AiMuted) }

    val `lambda-481843320`: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "إعادة", modifier = Modifier.size(18.dp), tint = AiMuted) }

    /**
     * A decorative 16 dp open-in-new icon in the accent tint, with a null description like the
     * globe icon.
     */
    val `lambda-1989025302`: @Composable () -> Unit = { Icon(Icons.Default.OpenInNew, null, modifier = Modifier.size(16.dp), tint = AiAccent) }
}
