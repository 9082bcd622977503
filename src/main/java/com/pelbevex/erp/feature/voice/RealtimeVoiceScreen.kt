/*
 * The realtime voice assistant (Screen.RealtimeVoice): the transcript of the session above the
 * RealtimeVoicePanel, which hears or takes the turns, answers, speaks and opens routes through
 * onOpenRoute (openRouteKey keys).
 */
package com.pelbevex.erp.feature.voice

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import java.util.UUID

@Composable
fun RealtimeVoiceScreen(graph: AppGraph, onBack: () -> Unit, onOpenRoute: (String) -> Unit) {
    // The id is remembered, so every turn of this screen shares one session id, which the panel
    // uses for both the live path and the gateway.
    val conversationId = remember { "realtime-voice-" + UUID.randomUUID().toString() }
    // The transcript is filled only through the panel's two transcript callbacks, one line per
    // reported message.
    val lines = remember { mutableStateListOf<LiveLine>() }
    BackHandler { onBack() }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("المساعد الصوتي الفوري")
            TextButton(onClick = onBack) { Text("رجوع") }
        }
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            items(lines) { line -> Text((if (line.fromUser) "أنت: " else "PELBEVEX: ") + line.text, modifier = Modifier.padding(vertical = 4.dp)) }
        }
        // The positional arguments pass onBack as onClose, which the panel only shows when
        // embedded; embedded is false and autoListen is false, so listening starts only from the
        // Talk button.
        RealtimeVoicePanel(
            graph, onBack, onOpenRoute, Modifier.fillMaxWidth(), false, false, conversationId,
            { said -> lines += LiveLine(true, said) },
            { said -> lines += LiveLine(false, said) },
        )
    }
}
