/*
 * Renders a scrolling voice settings screen with an animated bar graphic, a speech-language picker
 * saved through graph.settings, a row that runs a live speech-recognition test, and a shortcut
 * into the system voice-input settings. The saved language flows from voiceLanguageFlow into the
 * picker label and into tryVoice, which maps it through SettingsRepository.speechTag before
 * launching the recognizer. The recognizer's result returns to the launcher callback, which writes
 * a message into heard, and that message replaces the test row's subtitle. Saving runs in a
 * coroutine, so the label changes only once the flow emits the new value.
 */
package com.pelbevex.erp.feature.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Assistant
import androidx.compose.material.icons.outlined.KeyboardVoice
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.SettingsRepository
import com.pelbevex.erp.feature.common.ErpSettingsDivider
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsNote
import com.pelbevex.erp.feature.common.ErpSettingsRow
import com.pelbevex.erp.feature.common.ErpSettingsSectionTitle
import kotlinx.coroutines.launch

/**
 * These labels are passed as-is to setVoiceLanguage and compared with the saved value, so they
 * double as the stored values; the first entry equals the flow's initial value.
 */
private val voiceLanguages = listOf(
    "اكتشاف تلقائي", "العربية", "English", "Français", "हिन्दी", "Filipino", "Türkçe", "Español",
)

/** صفحة «الأذن الصوتي» — كتابة صوتية، ولسان للمساعِد خارج التطبيق. */
@Composable
fun VoiceSettingsPage(graph: AppGraph) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Until the stored value arrives, the label and tryVoice both use the first voiceLanguages
    // entry.
    val language by graph.settings.voiceLanguageFlow.collectAsState(initial = "اكتشاف تلقائي")
    var languageMenu by remember { mutableStateOf(false) }
    // Null until the first test, so the test row falls back to its hint; it is held with remember
    // only, so it lasts only as long as this composition.
    var heard by remember { mutableStateOf<String?>(null) }

    // تجربة عملية (لا تعليمات): تُشغَّل الكتابة الصوتية الفعلية بلغة الاختيار.
    val listen = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        heard = if (res.resultCode == Activity.RESULT_OK) {
            // Only the first transcription is used, and only if it is not blank; an OK result with
            // no results list or blank text gives the retry message, while any other result code
            // reports a cancel.
            res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { "سمعتُ: «$it»" }
                ?: "لم أسمع شيئًا، جرّب مرة أخرى."
        } else "أُلغيت التجربة."
    }

    // Builds a free-form recognition intent; when speechTag returns null, EXTRA_LANGUAGE is left
    // out and the language is left to the recognizer.
    fun tryVoice() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "تحدث الآن")
        SettingsRepository.speechTag(language)?.let {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, it)
        }
        // When no activity can handle the intent, launch throws ActivityNotFoundException, and
        // catching it shows a message in the subtitle instead of crashing.
        try {
            listen.launch(intent)
        } catch (_: ActivityNotFoundException) {
            heard = "الإدخال الصوتي غير متاح على هذا الجهاز."
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ─── مؤشّر صوتي — لَمسة حيّة ───
        ErpSettingsGroup {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                VoicePrint()
            }
        }

        // ─── الاستماع ───
        ErpSettingsSectionTitle("الاستماع")
        ErpSettingsGroup {
            // Wrapping the row and the menu in one Box anchors the DropdownMenu to the row's
            // top-start corner.
            Box(contentAlignment = Alignment.TopStart) {
                ErpSettingsRow(
                    icon = Icons.Outlined.Translate,
                    title = "لغة حديثك",
                    subtitle = "بها يكتب الميكروفون ما تقول",
                    trailing = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(language, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                            Icon(Icons.Filled.ArrowDropDown, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    },
                    onClick = { languageMenu = true },
                )
                DropdownMenu(
                    expanded = languageMenu,
                    onDismissRequest = { languageMenu = false },
                    shape = RoundedCornerShape(16.dp),
                    containerColor = MaterialTheme.colorScheme.surface,
                ) {
                    // Picking an item closes the menu at once, then saves in scope; the label
                    // keeps the old value until the flow emits.
                    voiceLanguages.forEach { l ->
                        DropdownMenuItem(
                            text = { Text(l) },
                            onClick = {
                                languageMenu = false
                                // يُحفظ لاختيارها في الحال، وليُستخدم في فتح نافذة الإملاء.
                                scope.launch { graph.settings.setVoiceLanguage(l) }
                            },
                            trailingIcon = if (l == language) { { } } else null,
                        )
                    }
                }
            }
            ErpSettingsDivider()
            ErpSettingsRow(
                icon = Icons.Outlined.KeyboardVoice,
                title = "جرّب أذن PELBEVEX",
                subtitle = heard ?: "قل جملة وانظر ماذا سمع",
                chevron = false,
                onClick = { tryVoice() },
            )
        }

        // ─── الجوال ───
        ErpSettingsSectionTitle("الجوال")
        ErpSettingsGroup {
            // If the voice-input settings screen cannot be started, the general Settings screen is
            // tried; a failure of that second attempt is swallowed by its own runCatching, so the
            // tap never throws.
            ErpSettingsRow(
                icon = Icons.Outlined.Assistant,
                title = "PELBEVEX مساعدًا للجوال",
                subtitle = "اختره من صفحة المساعد في أندرويد",
                onClick = {
                    runCatching { context.startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onFailure {
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that
                            // may not be an Activity.
                            runCatching { context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }
                },
            )
        }
        ErpSettingsNote("أندرويد هو من يحدد مساعد الجوال، ويُختار من إعداداته.")
    }
}

/**
 * Draws four rounded bars whose heights swing in alternating directions, as a purely decorative
 * voice graphic.
 */
@Composable
internal fun VoicePrint() {
    val colors = listOf(
        Color(0xFF3B82F6), Color(0xFF22C55E), Color(0xFFF97316), Color(0xFFA855F7),
    )
    val transition = rememberInfiniteTransition(label = "voice")
    // phase runs from 0 to 1 over 1400 ms and then back, repeating forever.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Reverse),
        label = "phase",
    )
    Canvas(Modifier.size(120.dp, 84.dp)) {
        // The width is split into 7 units and each bar is one unit wide.
        val barWidth = size.width / 7f
        colors.forEachIndexed { i, color ->
            val base = listOf(0.45f, 0.95f, 0.7f, 0.5f)[i]
            // Height fraction is 0.35 + 0.65·base·w, where w swings from 0.55 to 1.0; even bars
            // follow phase and odd bars follow 1 − phase, so neighbours move oppositely. For i = 1
            // (base 0.95): w = 1 gives about 0.97 of the height, and w = 0.55 gives about 0.69.
            val h = size.height * (0.35f + 0.65f * base * (0.55f + 0.45f * if (i % 2 == 0) phase else 1f - phase))
            // Bars start at 0.5, 2.2, 3.9 and 5.6 units; the last ends at 6.6, inside the 7-unit
            // width.
            val x = barWidth * (i * 1.7f + 0.5f)
            // Centres each bar vertically, so it grows equally up and down.
            val y = (size.height - h) / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2, barWidth / 2),
            )
        }
    }
}
