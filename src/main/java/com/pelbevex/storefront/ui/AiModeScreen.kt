/*
 * The AI mode page shared by the store app and the ERP's trade studio: a wand header with the
 * unlock hint, the depth levels, suggestions and task chips while the chat is empty, then the
 * conversation (questions, answers in AiRichText, the thinking indicator), and the question box.
 * The chat lives in AiModeChats under the page's hint, so it survives leaving and reopening the
 * page; a new chat files the current one among the sessions.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AiModeScreen(
    suggestions: List<AiModeSuggestion>,
    tasks: List<AiModeTask>,
    unlockHint: String,
    textColor: Color,
    accentColor: Color,
    ask: suspend (question: String, level: AiModeLevel, history: List<AiModeMessage>) -> String,
) {
    // The chat is looked up by unlockHint and looked up again when the hint changes. Messages,
    // busy and sessions belong to that shared object, not to this composable.
    val chat = remember(unlockHint) { AiModeChats.of(unlockHint) }
    // The depth level and the typed input are local state, so they reset when the page is composed
    // anew, unlike the chat.
    var level by remember { mutableStateOf(AiModeLevel.Auto) }
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    fun send(text: String) {
        val question = text.trim()
        // An empty question is dropped, and so is any question while the chat is busy. Because
        // busy lives in the chat, this guard also holds after the page is left and reopened.
        if (question.isEmpty() || chat.busy) return
        // The history is copied before the question is added, so ask gets the question separately
        // from the earlier turns.
        val history = chat.messages.toList()
        chat.messages.add(AiModeMessage(fromUser = true, text = question))
        chat.busy = true
        input = ""
        // The request runs in AiModeChats.scope rather than a scope tied to this composition, and
        // it writes into the chat object, so its result stays with the chat and not with this
        // screen's state.
        AiModeChats.scope.launch {
            // A failure becomes a failed answer message that carries the exception's text, or the
            // fallback text when that is null. Success and failure both keep the question on the
            // answer.
            runCatching { ask(question, level, history) }
                .onSuccess { chat.messages.add(AiModeMessage(fromUser = false, text = it, question = question)) }
                .onFailure { chat.messages.add(AiModeMessage(false, it.message ?: "تعذر الحصول على إجابة الآن", question, failed = true)) }
            // busy is cleared after either branch, which re-enables sending and the new-chat
            // button.
            chat.busy = false
        }
    }

    // This effect runs whenever a message is added or busy flips. last counts the messages plus
    // the thinking row; for example, 3 messages while busy give 4. Nothing scrolls for an empty,
    // idle chat.
    LaunchedEffect(chat.messages.size, chat.busy) {
        val last = chat.messages.size + if (chat.busy) 1 else 0
        if (last > 0) listState.animateScrollToItem(last)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            AiWand(Modifier.size(34.dp), colors = listOf(accentColor, textColor))
            Spacer(Modifier.width(8.dp))
            Text(unlockHint, Modifier.weight(1f), color = textColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            if (chat.messages.isNotEmpty()) {
                // Filing takes the title from the first user message, up to 60 characters, and
                // inserts the session at the front. It then clears the messages and takes a new id
                // from the current time, so the next chat starts empty.
                IconButton(enabled = !chat.busy, onClick = {
                    val title = chat.messages.firstOrNull { it.fromUser }?.text.orEmpty().take(60)
                    chat.sessions.add(0, AiModeSession(chat.sessionId, title, chat.messages.toList()))
                    chat.messages.clear()
                    chat.sessionId = System.currentTimeMillis()
                }) { Icon(Icons.Default.Add, contentDescription = "محادثة جديدة", tint = textColor) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The selected level is read at send time for ask, and again while busy to choose the
            // deep thinking indicator.
            AiModeLevel.entries.forEach { entry ->
                FilterChip(selected = entry == level, onClick = { level = entry }, label = { Text(entry.title) })
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Suggestions and task chips appear only while the chat is empty, and tapping one
            // sends its text straight away.
            if (chat.messages.isEmpty()) {
                item(key = "suggestions") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 12.dp)) {
                        suggestions.forEach { suggestion ->
                            Surface(
                                Modifier.fillMaxWidth().clickable { send(suggestion.text) },
                                shape = RoundedCornerShape(16.dp),
                                color = accentColor.copy(alpha = 0.08f),
                            ) {
                                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    suggestion.icon?.let { Icon(it, null, tint = accentColor, modifier = Modifier.padding(end = 8.dp)) }
                                    Text(suggestion.text, color = textColor, fontSize = 14.sp)
                                }
                            }
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            tasks.forEach { task ->
                                AssistChip(
                                    onClick = { send(task.prompt) },
                                    label = { Text(task.label) },
                                    leadingIcon = { Icon(task.icon, null, tint = accentColor) },
                                )
                            }
                        }
                    }
                }
            }
            // User questions are drawn as right-aligned bubbles, failed answers as plain red text,
            // and other answers through AiRichText.
            itemsIndexed(chat.messages) { _, message ->
                if (message.fromUser) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        Text(
                            message.text,
                            Modifier.background(textColor.copy(alpha = 0.08f), RoundedCornerShape(16.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
                            color = textColor,
                            fontSize = 15.sp,
                        )
                    }
                } else if (message.failed) {
                    Text(message.text, color = Color(0xFFB42318), fontSize = 15.sp)
                } else {
                    AiRichText(message.text, color = Color(0xFF1F1E1D), accent = textColor)
                }
            }
            // The indicator uses the current level, so changing the level during a request changes
            // how the indicator looks.
            if (chat.busy) item(key = "thinking") { AiThinking(color = textColor, deep = level == AiModeLevel.Deep) }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                input, { input = it }, Modifier.weight(1f),
                placeholder = { Text("اسأل أي شيء") },
                shape = RoundedCornerShape(24.dp),
                maxLines = 4,
            )
            // The button is enabled only for non-blank input while the chat is idle, and send
            // trims the text once more before sending.
            IconButton(onClick = { send(input) }, enabled = input.isNotBlank() && !chat.busy) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "إرسال", tint = accentColor)
            }
        }
    }
}
