/*
 * The first-run introduction: a few pages over the hero illustration (a desktop and a phone that
 * show the same figures, joined by a sync badge), with Skip and Next. Finishing or skipping saves
 * onboardingCompleted, so later launches go straight to sign-in, then calls onDone.
 */
package com.pelbevex.erp.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch

private data class OnboardingPage(val title: String, val text: String)

private val pages = listOf(
    OnboardingPage("أعمالك في مكان واحد", "المبيعات والمشتريات والمخزون والحسابات والموارد البشرية في تطبيق واحد."),
    OnboardingPage("تعمل دون اتصال", "سجّل عملياتك على الجهاز، وتُزامَن مع الخادم تلقائيًا عند عودة الاتصال."),
    OnboardingPage("قرارات أوضح", "مؤشرات وتقارير لحظية ومساعد ذكي يجيب عن أسئلة عملك."),
)

@Composable
fun OnboardingScreen(
    graph: AppGraph,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var page by remember { mutableIntStateOf(0) }
    var finishing by remember { mutableStateOf(false) }
    val singletons = ComposableSingletonsOfOnboardingScreen

    // Saved before leaving, so a restart does not show the introduction again.
    fun finish() {
        if (finishing) return
        finishing = true
        scope.launch {
            graph.settings.setOnboardingCompleted(true)
            onDone()
        }
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(WindowInsets.safeDrawing.asPaddingValues()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { singletons.logoBlock() }
            TextButton(onClick = ::finish, enabled = !finishing, content = singletons.skipLabel)
        }
        BoxWithConstraints(
            Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            if (page == 0) singletons.heroIllustration(this) else singletons.barsPanel()
        }
        Text(
            pages[page].title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            pages[page].text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(bottom = 18.dp)) {
            pages.indices.forEach { i ->
                Box(
                    Modifier.height(6.dp).width(if (i == page) 22.dp else 6.dp).clip(CircleShape)
                        .background(if (i == page) PelbevexTeal else PelbevexTeal.copy(alpha = 0.25f))
                )
            }
        }
        Button(
            onClick = { if (page < pages.lastIndex) page++ else finish() },
            enabled = !finishing,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            content = singletons.nextLabel,
        )
    }
}
