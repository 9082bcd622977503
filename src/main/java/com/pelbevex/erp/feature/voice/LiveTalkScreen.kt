/*
 * Live talk (Screen.LiveTalk): a spoken conversation with the company's model. Each turn, typed or
 * heard by the offline recogniser, is streamed from /api/v1/ai/livetalk/stream; the deltas are cut
 * into sentences, each voiced through LiveTalkVoice (/api/v1/ai/livetalk/speak) and played in turn,
 * and speech heard over the reply interrupts it (barge-in). When the stream gives nothing the turn
 * goes through the AI gateway (liveTalkReply). Back is the only exit.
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
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.ai.AiHistoryMessage
import com.pelbevex.erp.ai.AiRequest
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.storefront.voice.PelbevexPrivateSpeechRecognizer
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.isActive
import kotlinx.coroutines.delay
import android.os.SystemClock
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

@Composable
fun LiveTalkScreen(graph: AppGraph, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val conversationId = remember { "livetalk-" + UUID.randomUUID().toString() }
    val lines = remember { mutableStateListOf<LiveLine>() }
    val state = remember { mutableStateOf(LiveState.Idle) }
    val voiceNote = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf("") }
    val voice = remember { LiveTalkVoice(graph.liveTalkClient) }
    // Each turn takes a new generation; deltas, clips and barge-in jobs of an older one are dropped.
    val generation = remember { AtomicLong(0) }
    val turnJob = remember { mutableStateOf<Job?>(null) }
    val vadJob = remember { mutableStateOf<Job?>(null) }
    val speakingLine = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }
    val voiceBargeIn = remember { mutableStateOf(false) }
    val listenNow = remember { mutableStateOf<() -> Unit>({}) }
    val firstVoiceMs = remember { mutableStateOf<Long?>(null) }
    val turnStartedAt = remember { mutableLongStateOf(0L) }

    fun talk(text: String) {
        val message = text.trim()
        if (message.isBlank() || state.value == LiveState.Thinking) return
        val history = lines.map { AiHistoryMessage(if (it.fromUser) "user" else "assistant", it.text) }
        lines += LiveLine(true, message)
        interrupt(generation, voice, turnJob, vadJob, speakingLine)
        val gen = generation.get()
        firstVoiceMs.value = null
        turnStartedAt.longValue = SystemClock.elapsedRealtime()
        state.value = LiveState.Thinking
        turnJob.value = scope.launch {
            // Streamed text is cut into sentences; each sentence is voiced and played while the
            // next ones are still arriving.
            val deltas = Channel<String>(Channel.UNLIMITED)
            val sentences = Channel<String>(Channel.UNLIMITED)
            val sounds = Channel<Pair<String, ByteArray>>(Channel.UNLIMITED)
            val said = StringBuilder()
            val cutter = SentenceCutter()
            val reader = launch { readStreamedDeltas(deltas, gen, generation, said, cutter, sentences) }
            launch {
                for (sentence in sentences) {
                    val spoken = runCatching { voice.synthesize(PelbevexArabicSpeechNormalizer.normalize(sentence)) }
                    spoken.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                    spoken.onSuccess { sounds.send(sentence to it.wav); voiceNote.value = "صوت: ${it.engine}" }
                        .onFailure { voiceNote.value = "تعذر نطق الرد: ${it.message.orEmpty().take(80)}" }
                }
                sounds.close()
            }
            val player = launch {
                liveTalkPlayer(sounds, gen, generation, firstVoiceMs, turnStartedAt, state, speakingLine, scope, voiceBargeIn, vadJob, voice, turnJob, running, listenNow, voiceNote)
            }
            val streamed = graph.liveTalkClient.stream(conversationId, message, history) { deltas.trySend(it) }
            deltas.close()
            reader.join()
            val reply: String?
            if (said.isNotBlank()) {
                cutter.rest().takeIf { it.isNotBlank() }?.let { sentences.send(it) }
                reply = said.toString().trim()
            } else {
                // Nothing streamed: the whole reply, from the stream's end or the gateway, is one sentence.
                reply = streamed.getOrNull()?.message?.trim()?.takeIf { it.isNotBlank() }
                    ?: liveTalkReply(graph, AiRequest(conversationId, message, history = history, currentModule = "LiveTalk", currentPage = "LiveTalk"))
                        .onFailure { voiceNote.value = it.message.orEmpty().take(120) }
                        .getOrNull()?.message?.trim()?.takeIf { it.isNotBlank() }
                reply?.let { sentences.send(it) }
            }
            sentences.close()
            if (reply == null) {
                state.value = LiveState.Error
                return@launch
            }
            lines += LiveLine(false, reply)
            player.join()
            speakingLine.value = ""
            if (running.value) {
                state.value = LiveState.Listening
                listenAfterDelay(running, state, listenNow)
            } else {
                state.value = LiveState.Idle
            }
        }
    }

    val ears = remember {
        PelbevexPrivateSpeechRecognizer(
            context,
            conversationalMode = true,
            onReady = { state.value = LiveState.Listening },
            // Speech heard over the reply is a barge-in: the player's VAD job interrupts it.
            onSpeechStarted = { if (state.value == LiveState.Speaking) voiceBargeIn.value = true },
            onSpeechEnded = {},
            onAmplitude = {},
            onFinal = { heard -> talk(heard) },
            onFailure = { message, _ -> voiceNote.value = message; state.value = LiveState.Idle },
        )
    }
    listenNow.value = { ears.start(false) }
    LaunchedEffect(Unit) {
        val warm = graph.liveTalkClient.warm()
        if (!warm.ready) voiceNote.value = warm.message
    }
    DisposableEffect(Unit) {
        onDispose {
            running.value = false
            interrupt(generation, voice, turnJob, vadJob, speakingLine)
            LiveTalkDisposable(ears, voice).dispose()
        }
    }
    BackHandler { onBack() }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("المحادثة الصوتية المباشرة")
            TextButton(onClick = onBack) { Text("رجوع") }
        }
        Text(state.value.title.ifBlank { voiceNote.value })
        if (voiceNote.value.isNotBlank() && state.value != LiveState.Error) Text(voiceNote.value)
        if (speakingLine.value.isNotBlank()) Text(speakingLine.value)
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            items(lines) { line -> Text((if (line.fromUser) "أنت: " else "PELBEVEX: ") + line.text, modifier = Modifier.padding(vertical = 4.dp)) }
        }
        OutlinedTextField(value = draft.value, onValueChange = { draft.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("تحدث أو اكتب") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { talk(draft.value); draft.value = "" }) { Text("إرسال") }
            Button(onClick = { running.value = true; state.value = LiveState.Listening; ears.start() }) { Text("تحدث") }
        }
    }
}

/**
 * Takes one streamed delta of the current turn: a delta from an older generation is dropped;
 * otherwise it is added to the spoken text and every sentence it completes goes to sentences.
 */
internal object LiveTalkScreenAnswer {
    suspend fun take(gen: Long, generation: AtomicLong, said: StringBuilder, cutter: SentenceCutter, sentences: Channel<String>, delta: String) {
        if (gen != generation.get()) return
        said.append(delta)
        cutter.push(delta).forEach { sentences.send(it) }
    }
}

/** Ends the current turn: a new generation makes its deltas, clips and barge-in job stale. */
internal fun interrupt(
    generation: AtomicLong,
    voice: LiveTalkVoice,
    turnJob: MutableState<Job?>,
    vadJob: MutableState<Job?>,
    speakingLine: MutableState<String>,
) {
    generation.incrementAndGet()
    voice.stop()
    turnJob.value?.cancel()
    turnJob.value = null
    // A VAD job that calls this has already let go of its holder, so it is not cancelled here.
    vadJob.value?.cancel()
    vadJob.value = null
    speakingLine.value = ""
}

/** Watches the clip now playing for a barge-in (speech heard over it); one then interrupts the turn. */
internal fun startVad(
    scope: CoroutineScope,
    voiceBargeIn: MutableState<Boolean>,
    vadJob: MutableState<Job?>,
    generation: AtomicLong,
    voice: LiveTalkVoice,
    turnJob: MutableState<Job?>,
    speakingLine: MutableState<String>,
    running: MutableState<Boolean>,
    listenNow: MutableState<() -> Unit>,
    gen: Long,
) {
    vadJob.value?.cancel()
    voiceBargeIn.value = false
    vadJob.value = scope.launch {
        snapshotFlow { voiceBargeIn.value }.first { it }
        voiceBargeIn.value = false
        vadJob.value = null
        startVadDelay(gen, generation, voice, turnJob, vadJob, speakingLine, running, listenNow)
    }
}

/*
 * Plays clips from the sounds channel one by one, setting the shared state to Speaking and showing
 * the current line. The gen captured at launch is compared with the shared counter before each
 * clip, so a newer turn stops an older player. startVad is called before every clip with the
 * barge-in, job and listening state.
 */
/** Plays each synthesized sentence in order. */
suspend fun CoroutineScope.liveTalkPlayer(
    sounds: Channel<Pair<String, ByteArray>>,
    gen: Long,
    generation: AtomicLong,
    firstVoiceMs: MutableState<Long?>,
    turnStartedAt: MutableLongState,
    state: MutableState<LiveState>,
    speakingLine: MutableState<String>,
    scope: CoroutineScope,
    voiceBargeIn: MutableState<Boolean>,
    vadJob: MutableState<Job?>,
    voice: LiveTalkVoice,
    turnJob: MutableState<Job?>,
    running: MutableState<Boolean>,
    listenNow: MutableState<() -> Unit>,
    voiceNote: MutableState<String>,
) {
    for ((line, wav) in sounds) {
        if (gen != generation.get()) break  // generation changed — stop playing
        // Only the first clip of a turn records latency, e.g. a clip at 1500 ms for a turn started
        // at 900 ms stores 600.
        if (firstVoiceMs.value == null) {
            firstVoiceMs.value = SystemClock.elapsedRealtime() - turnStartedAt.longValue
        }
        state.value = LiveState.Speaking
        speakingLine.value = line
        startVad(scope, voiceBargeIn, vadJob, generation, voice, turnJob, speakingLine, running, listenNow, gen)
        try {
            voice.play(wav)
        } catch (c: Throwable) {
            // Rethrown only on cancellation; a failed clip is noted and the next one still plays.
            if (!isActive) throw c
            voiceNote.value = "تعذر تشغيل الصوت: ${c.message.orEmpty().take(80)}"
        }
    }
}

/*
 * Handles a turn's voice-activity trigger: a still-current turn calls interrupt, and listening
 * restarts after a short pause if the session is running.
 */
internal suspend fun startVadDelay(
    gen: Long,
    generation: AtomicLong,
    voice: LiveTalkVoice,
    turnJob: MutableState<Job?>,
    vadJob: MutableState<Job?>,
    speakingLine: MutableState<String>,
    running: MutableState<Boolean>,
    listenNow: MutableState<() -> Unit>,
) {
    // Only the turn that is still current may interrupt and restart listening.
    if (gen != generation.get()) return
    // interrupt gets the shared generation, voice, both job holders and the spoken line.
    interrupt(generation, voice, turnJob, vadJob, speakingLine)
    delay(120)
    // running is read after the 120 ms pause, so a session stopped meanwhile does not restart
    // listening.
    if (running.value) listenNow.value()
}
