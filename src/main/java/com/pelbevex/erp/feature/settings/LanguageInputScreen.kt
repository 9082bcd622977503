/*
 * Shows the saved app language as two radio rows, stores a new choice through graph.settings when
 * a row is tapped, and offers a row that opens the system keyboard settings. The language state
 * starts as ARABIC, and a one-time effect then replaces it with the stored value. A tap changes
 * the local state first, so the radio moves at once, and then saves the choice in a coroutine. If
 * the keyboard settings cannot be opened, an error text appears at the bottom of the column.
 */
package com.pelbevex.erp.feature.settings

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AppLanguage
import com.pelbevex.erp.feature.common.ErpSettingsDivider
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsNote
import com.pelbevex.erp.feature.common.ErpSettingsRow
import com.pelbevex.erp.feature.common.ErpSettingsSectionTitle
import com.pelbevex.erp.feature.common.ErpSettingsTopBar
import com.pelbevex.erp.feature.common.erpSettingsPageColor

import kotlinx.coroutines.launch

@Composable
fun LanguageInputScreen(graph: AppGraph, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // ARABIC is only a placeholder until the effect below reads the stored preference, so it shows
    // for the first frames even when English is saved.
    var language by remember { mutableStateOf(AppLanguage.ARABIC) }
    var message by remember { mutableStateOf<String?>(null) }

    // The Unit key makes this load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { language = graph.settings.language() }

    Scaffold(
        topBar = { ErpSettingsTopBar("اللغة والإدخال", onBack) },
        containerColor = erpSettingsPageColor(),
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ErpSettingsSectionTitle("اللغة")
            ErpSettingsGroup {
                ErpSettingsRow(
                    Icons.Filled.Language,
                    "العربية",
                    trailing = { RadioButton(selected = language == AppLanguage.ARABIC, onClick = null) },
                ) {
                    language = AppLanguage.ARABIC
                    // rememberCoroutineScope ties this write to the screen's composition, so
                    // leaving the screen cancels any write still running.
                    scope.launch { graph.settings.setLanguage(language) }
                }
                ErpSettingsDivider()
                ErpSettingsRow(
                    Icons.Filled.Language,
                    "English",
                    trailing = { RadioButton(selected = language == AppLanguage.ENGLISH, onClick = null) },
                ) {
                    language = AppLanguage.ENGLISH
                    scope.launch { graph.settings.setLanguage(language) }
                }
            }

            ErpSettingsSectionTitle("لوحة المفاتيح")
            ErpSettingsGroup {
                ErpSettingsRow(
                    Icons.Filled.Keyboard,
                    "لوحة المفاتيح ولغاتها",
                    "إدارة لغات الكتابة من إعدادات Android.",
                ) {
                    // runCatching traps any exception from startActivity, such as
                    // ActivityNotFoundException when no activity handles the action.
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when ctx is not an
                    // Activity.
                    runCatching {
                        ctx.startActivity(
                            Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }.onFailure {
                        message = "تعذر فتح إعدادات لوحة المفاتيح."
                    }
                }
            }

            ErpSettingsNote("يُحفظ اختيار اللغة كتفضيل داخل التطبيق، وتبقى البيانات والصلاحيات دون تغيير.")
            // The text appears only when message is not null. This screen never sets it back to
            // null, so it stays until the screen leaves composition.
            message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
