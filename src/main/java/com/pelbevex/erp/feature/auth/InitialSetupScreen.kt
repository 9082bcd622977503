/*
 * Shows a first-run screen where the user picks the interface language and saves it through
 * graph.settings. Local Compose state holds the chosen language and a saving flag. A one-time
 * effect loads the stored language, the segmented buttons change it, and the continue action
 * launches a coroutine that writes the language, marks initial setup completed and then calls
 * onDone.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AppLanguage

import kotlinx.coroutines.launch

@Composable
fun InitialSetupScreen(graph: AppGraph, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts as ARABIC so one button is selected before the stored language is read.
    var language by remember { mutableStateOf(AppLanguage.ARABIC) }
    var saving by remember { mutableStateOf(false) }
    // Runs once when the screen enters composition and replaces the default with the stored
    // language.
    LaunchedEffect(Unit) { language = graph.settings.language() }
    // Re-created only when scope, graph or onDone change; language and saving are read from their
    // state when the lambda runs, so the latest choice is saved.
    val onNext = remember(scope, graph, onDone) {
        {
            // A tap while saving is true starts no new save.
            if (!saving) {
                scope.launch {
                    saving = true
                    graph.settings.setLanguage(language)
                    // The language is written before the setup flag, and onDone runs only after
                    // both writes return.
                    graph.settings.setInitialSetupCompleted(true)
                    saving = false
                    onDone()
                }
            }
        }
    }
    Box(Modifier.fillMaxSize().padding(WindowInsets.safeDrawing.asPaddingValues()), contentAlignment = Alignment.Center) {
        // Caps the column at 520dp on wide screens and fills narrower ones, inside 24dp side
        // padding.
        Column(Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(horizontal = 24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.Language, null, Modifier.size(46.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(18.dp))
            Text("الإعداد الأولي", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text("اختر لغة الواجهة. يمكن استكمال إعدادات المنشأة والعملات والسنة المالية من الإعدادات بعد الدخول.", Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // itemShape(index, 2) shapes each button for its place in the pair, and because
                // selection is derived from language, only one button is marked.
                SegmentedButton(language == AppLanguage.ARABIC, { language = AppLanguage.ARABIC }, SegmentedButtonDefaults.itemShape(0,2), label = { Text("العربية") })
                SegmentedButton(language == AppLanguage.ENGLISH, { language = AppLanguage.ENGLISH }, SegmentedButtonDefaults.itemShape(1,2), label = { Text("English") })
            }
            Spacer(Modifier.height(24.dp))
            // onNext does its own saving check, so it does not rely on how the button handles
            // loading.
            PelbevexPrimaryButton("متابعة إلى الرئيسية", onNext, loading = saving)
        }
    }
}
