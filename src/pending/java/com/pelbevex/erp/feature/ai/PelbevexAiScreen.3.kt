/*
 * Builds the AI chat screen's side drawer as a Compose column with a fixed header and actions
 * above a scrolling list of saved conversations. The drawer only reads and passes on the chat
 * state (the lines, the session and the conversation list) with the preferences to
 * newConversation, persist and conversationRow, which change and store it. Every action closes the
 * drawer by launching on the given scope, because DrawerState.close suspends. Actions that leave
 * the screen save the current chat before calling onNavigate with a route name.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Dark ink for the brand title; AiMuted below greys the section label and the empty-list hint.
 */
private val AiInk = Color(0xFF1F1F1F)

private val AiMuted = Color(0xFF5F6368)

/** Drawer contents: brand header, new-chat and voice-mode actions, and the saved conversations. */
@Composable
private fun ColumnScope.drawerContent(
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    scope: kotlinx.coroutines.CoroutineScope,
    drawer: DrawerState,
    onNavigate: (String) -> Unit,
) {
    val p = prefs
    Column(
        Modifier
            .fillMaxHeight()
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AiSpark(26.dp)
            Spacer(Modifier.width(8.dp))
            Text("PELBEVEX AI", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = AiInk)
        }
        Spacer(Modifier.height(14.dp))

        // Starts a fresh conversation first, then closes the drawer, so the drawer slides away
        // over the already reset chat.
        DrawerRow(
            icon = Icons.Filled.EditNote,
            title = "محادثة جديدة",
            onClick = {
                newConversation(lines, session, conversations, p)
                scope.launch { drawer.close() }
            },
        )
        // The close runs in a coroutine, but persist runs at once, so the current chat is stored
        // before onNavigate leaves for the RealtimeVoice route.
        DrawerRow(
            icon = Icons.Filled.GraphicEq,
            title = "محادثة صوتية مباشرة",
            onClick = {
                scope.launch { drawer.close() }
                persist(lines, session, conversations, p)
                onNavigate("RealtimeVoice")
            },
        )
        // Same order as the voice action: save the chat, then go to the LiveTalk route.
        DrawerRow(
            icon = Icons.Filled.RecordVoiceOver,
            title = "المحادثة الحية (تجريبية)",
            onClick = {
                scope.launch { drawer.close() }
                persist(lines, session, conversations, p)
                onNavigate("LiveTalk")
            },
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 10.dp),
            color = Color(0xFFE8EAED),
        )

        Text(
            "المحادثات",
            fontSize = 13.sp,
            color = AiMuted,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        )

        // The hint appears only for an empty list; the LazyColumn below is still composed but
        // draws no rows.
        if (conversations.isEmpty()) {
            Text(
                "لا محادثات بعد.",
                fontSize = 13.sp,
                color = AiMuted,
                modifier = Modifier.padding(8.dp),
            )
        }

        // weight(1f) gives the list all height left under the header and actions, so only the
        // conversations scroll.
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by conversation id, so each row keeps its identity when conversations
            // are added, removed or reordered.
            items(conversations.toList(), key = { it.id }) { conv ->
                conversationRow(conv, session, lines, conversations, p, scope, drawer)
            }
        }
    }
}
