// Left out of PelbevexAiScreen.kt: the second copy's own header and state (it became PelbevexAiMainContent, whose state is the screen's, handed in); kept verbatim, commented out.
// /**
//  * rootMode hides the back button, drawer is opened from the header, onNavigate receives routes
//  * from sends and from the voice panel, and onBack runs only after a persist call.
//  */
// @Composable
// fun PelbevexAiScreen(graph: AppGraph, rootMode: Boolean, onNavigate: (String) -> Unit, drawer: DrawerState, onBack: () -> Unit) {
//     val context = LocalContext.current
//     // Wrapped in remember so the preferences lookup happens once, not on every recomposition.
//     val prefs: SharedPreferences =
//         remember { context.getSharedPreferences("pelbevex_ai_chat_v1", Context.MODE_PRIVATE) }
//
//     // Loaded once per composition lifetime. The key-less remember keeps later recompositions from
//     // reloading and overwriting in-memory edits.
//     val conversations = remember { mutableStateListOf<AiChatSession>().apply { addAll(loadConvs(prefs)) } }
//     // The first loaded conversation, or a fresh session when none are stored. It stays the same
//     // object for the screen's lifetime.
//     val active = remember { conversations.firstOrNull() ?: AiChatSession(newId(), "محادثة جديدة") }
//     // A mutable copy of the active session's lines that the UI reads and edits. Every later path
//     // that changes it passes both it and active to persist.
//     val lines = remember { mutableStateListOf<AiChatLine>().apply { addAll(active.lines) } }
//
//     var draft by remember { mutableStateOf("") }
//     var voiceOpen by remember { mutableStateOf(false) }
//     var plusMenu by remember { mutableStateOf(false) }
//     // These values are read at call time and passed by value into each send, so a send uses
//     // whatever they hold at the moment of the tap.
//     var models by remember { mutableStateOf(listOf("تلقائي")) }
//     var modelId by remember { mutableStateOf("auto") }
//     var level by remember { mutableStateOf("speed") }
//     var agentMode by remember { mutableStateOf("assist") }
//     var webSearch by remember { mutableStateOf(false) }
//     // A single research engine instance, reused by every send from this screen.
//     val web = remember { PelbevexWebResearchEngine() }
//     val prefs2 = remember { context.getSharedPreferences("pelbevex_voice_lang", Context.MODE_PRIVATE) }
//     // Read once when first composed. A missing key and a stored null both fall back to "ar-SA",
//     // and a later change to the preference is not picked up while the screen stays composed.
//     val voiceLanguage by androidx.compose.runtime.remember {
//         androidx.compose.runtime.mutableStateOf(prefs2.getString("live_language_code", "ar-SA") ?: "ar-SA")
//     }
//
//     val scope = rememberCoroutineScope()
//     val listState = rememberLazyListState()
//     // A main-looper Handler handed to every send call.
//     val main = remember { Handler(Looper.getMainLooper()) }
//     val user by graph.session.user.collectAsState()
//     // Uses firstName, then name, then empty, keeps the first space-separated word and caps it at
//     // 14 characters. A 20-letter first word shows only its first 14 letters, and an empty result
//     // gives the greeting without a name.
//     val firstName = (user?.firstName ?: user?.name ?: "").split(" ").firstOrNull()?.take(14).orEmpty()
//
//     // Reports built from the locally stored data, offered as starters.
//     var reports by remember { mutableStateOf<List<Pair<String, ImageVector>>>(emptyList()) }
//     // Keyed on Unit, so it runs once each time the screen enters composition. Until the load
//     // finishes, reports stays empty and the default chips are shown.
//     LaunchedEffect(Unit) {
//         val ctx = com.pelbevex.erp.ai.CopilotDataContext.load(graph.db)
//         reports = PelbevexAiBrain.reports(ctx).map { it.title to Icons.Outlined.GridView }
//     }
//     // Starters: data-driven reports when there are any, plus default chips.
//     val suggestions = remember(reports) {
//         (if (reports.isNotEmpty()) reports.take(2) else Suggestions) + listOf(
//             "لوحة كاملة لأهم KPIs اليوم" to Icons.Outlined.GridView,
//             "أين بندة إمداد بمالي يمكن؟" to Icons.Outlined.Star,
//         ) + Suggestions.take(2)
//     }
//
//     // Persist + keep scrolled after changes.
//     LaunchedEffect(lines.size) {
//         // Keyed on lines.size, so an in-place replacement of the last line does not retrigger this
//         // effect. The voice reply callback therefore calls persist itself.
//         persist(lines, active, conversations, prefs)
//         // Launched in the screen scope rather than the effect's own, so a restart of the effect on
//         // the next size change does not cancel a scroll already running.
//         scope.launch {
//             if (lines.isNotEmpty()) listState.animateScrollToItem(lines.lastIndex)
//         }
//     }
//
//     // When non-null, it is drawn as a dark pill near the bottom of the root Box.
//     var notice by remember { mutableStateOf<String?>(null) }
//     // Reads only the first recognition alternative. A cancelled activity has no data and so yields
//     // null.
//     val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
//         val said = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
//         // Null or blank results are ignored, so dismissing the recogniser sends nothing.
//         if (!said.isNullOrBlank()) {
//             // Also placed in the draft so the recognised text shows in the input bar.
//             draft = said
//             // Captured speech is sent right away, without an extra send tap.
//             PelbevexAiScreenSend(said, active, lines, onNavigate, scope, {}, conversations, prefs, webSearch, listState, web, graph, modelId, level, agentMode, main)
//         }
//     }
