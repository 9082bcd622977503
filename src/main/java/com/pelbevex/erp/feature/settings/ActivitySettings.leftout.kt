/*
 * Left out of ActivitySettings.kt: the first commit's body of ActivitySettingsPage from another build. It drew
 * views Choices/PlanReview/Confirm/Result that ActivityView does not have, through ActivityChoiceCard, PlanReviewCard,
 * ActivityConfirmCard, ActivityResultCard, ChangeStatus/ChangeAction, AppChangeResult, AppPreferences, EventJournal,
 * graph.applyBusinessChange and graph.hasPostedDocuments, none of which stand anywhere. The page now shows the file's own
 * ActivitySettingsContent (list, preview, done) and runs BusinessProfile.apply through runActivitySettingsPage.
 * Kept verbatim, commented out.
 */
package com.pelbevex.erp.feature.settings

//     // Lowers the overlay, then runs [apply]; without animation both happen at once.
//     fun afterSettled(apply: (() -> Unit)?) {
//         // Clears working before apply runs, so the next view is never drawn under the overlay.
//         val finish = {
//             working = false
//             apply?.invoke()
//         }
//         // With animation off, the overlay drops and apply runs at once on the caller's thread.
//         if (!AppPreferences.isAnimationEnabled(context)) {
//             finish()
//             return
//         }
//         scope.launch {
//             delay(EventJournal.STEP_MOTION_MS)
//             // Fades a value from 1 to 0 over the scaled 280 ms. working stays true until the value
//             // reaches 0.001 or below, so the overlay stays up for almost the whole tween, and
//             // apply runs only after the tween ends.
//             animate(
//                 1f, 0f,
//                 animationSpec = tween(AppPreferences.scale(280, context))
//             ) { value, _ -> working = value > 0.001f }
//             apply?.invoke()
//         }
//     }
// 
//     // While a change is running, or on the list view, this handler does not take the back press.
//     val backEnabled = view !is ActivityView.List && !working
//     BackHandler(enabled = backEnabled) { view = ActivityView.List }
// 
//     // Content is keyed on the view value: a new view fades in over 220 ms while the old one fades
//     // out over 160 ms.
//     AnimatedContent(
//         targetState = view,
//         transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(160)) },
//         label = "activity"
//     ) { target ->
//         when (target) {
//             is ActivityView.List -> {}
//             is ActivityView.Choices -> {
//                 // On confirm, the family picks the next view from the chosen options, the on/off
//                 // state and canEditChart.
//                 ActivityChoiceCard(
//                     family = target.family,
//                     section = target.section,
//                     options = target.options,
//                     enabled = !working,
//                     onCancel = { view = ActivityView.List },
//                     onConfirm = { choices ->
//                         view = target.family.afterConfirm(
//                             target.section, choices, target.isOn, canEditChart
//                         )
//                     }
//                 )
//             }
//             is ActivityView.PlanReview -> {
//                 // Continuing clears any earlier problem before the view moves on to confirmation.
//                 PlanReviewCard(
//                     section = target.section,
//                     problem = problem,
//                     enabled = !working,
//                     onCancel = { view = ActivityView.List },
//                     onContinue = { value ->
//                         problem = null
//                         view = ActivityView.Confirm(target.section, value)
//                     }
//                 )
//             }
//             is ActivityView.Confirm -> {
//                 ActivityConfirmCard(
//                     section = target.section,
//                     isOn = target.isOn,
//                     status = when {
//                         // Unknown until the profile has answered.
//                         canChange == null -> ChangeStatus.Unknown
// 
//                         // For example, turning a section on with 12 accounts loaded gives ADD with
//                         // accountCount 12. hasPostedDocuments is called again on every
//                         // recomposition of this card.
//                         canChange == true -> ChangeStatus.Allowed(
//                             action = if (target.isOn) ChangeAction.ADD else ChangeAction.REMOVE,
//                             hasDocuments = graph.hasPostedDocuments(),
//                             accountCount = chartAccounts.size
//                         )
// 
//                         else -> ChangeStatus.NeedsProfileSetup
//                     },
//                     onOpenRoute = onOpenRoute,
//                     enabled = !working,
//                     onCancel = { view = ActivityView.List },
//                     onOpenBooks = onOpenRoute,
//                     onConfirm = {
//                         view = ActivityView.List
//                         running = target.section
//                         problem = null
//                         addChartAccounts = true
//                         working = true
//                         stepIndex = 0
//                         stepTitle = ""
//                         scope.launch {
//                             // getOrThrow turns a failed Result into an exception, so a thrown
//                             // error and a returned failure take the same path.
//                             val result = runCatching {
//                                 // onProgress writes the step state that the overlay reads while
//                                 // the change is running.
//                                 graph.applyBusinessChange(
//                                     section = target.section,
//                                     isOn = target.isOn,
//                                     addChartAccounts = addChartAccounts,
//                                     chartAccounts = emptyList(),
//                                     onProgress = { step ->
//                                         stepIndex = step.index
//                                         stepTitle = step.title
//                                     }
//                                 ).getOrThrow()
//                             }
// 
//                             // A failure becomes an AppChangeResult that carries the current time
//                             // and the error message, or a default text when the message is null,
//                             // so the result view always has an outcome.
//                             val outcome = result.fold(
//                                 onSuccess = { it },
//                                 onFailure = { error ->
//                                     AppChangeResult(
//                                         section = target.section,
//                                         isOn = target.isOn,
//                                         changedAtMillis = System.currentTimeMillis(),
//                                         message = error.message ?: "It could not be changed."
//                                     )
//                                 }
//                             )
//                             // These resets run only after the overlay has been lowered.
//                             afterSettled {
//                                 view = ActivityView.List
//                                 problem = null
//                                 stepIndex = 0
//                                 stepTitle = ""
//                                 running = null
//                                 view = ActivityView.Result(outcome)
//                             }
//                         }
//                     }
//                 )
//             }
//             is ActivityView.Result -> {
//                 // Done is the only way out of the result view here; the back handler also returns
//                 // to the list.
//                 ActivityResultCard(
//                     outcome = target.outcome,
//                     onOpenRoute = onOpenRoute,
//                     onDone = { view = ActivityView.List }
//                 )
//             }
//         }
//     }
// 
//     // Covers the page while a change is being applied.
//     if (working) {
//         // Receives the activity being applied and its current step.
//         EngineOverlay(running, stepIndex, stepTitle, 7)
//     }

// Repeated copies of ActivityList (one over listContent/undoConfirmButton/cancelUndoButton, one over ErpBackButton/ErpEmpty and
// an AppliedProfile row API) and ActivityPreview (over TextSoft, Callout, ED, PreviewList, AddRow, peekAddAccounts and a
// sealed PlannedAccount that the tree does not have); ActivitySettings.kt keeps ActivityList(now, steps, ...) and ActivityPreviewItems.
// 
// /**
//  * Lists the activities with the currently applied profile, and asks for confirmation before
//  * calling onUndo.
//  */
// @Composable
// private fun ActivityList(
//     canChange: Boolean?,
//     problem: String,
//     onPick: (BusinessActivity) -> Unit,
//     onOpenRoute: (String) -> Unit,
//     onShowAll: (Boolean) -> Unit,
//     onUndo: () -> Unit,
// ) {
//     // Which definition is currently applied.
//     val applied: AppliedProfile? = BusinessProfile.current
//     // Both applied and appliedDef are null when no profile has been applied yet, and listContent
//     // receives both.
//     val appliedDef: BusinessActivity? = applied?.definition
//     // Remembered across recompositions; while true, the undo confirmation dialog below is shown.
//     val undoing = remember { mutableStateOf(false) }
// 
//     // The list fills the page, with 16dp side padding, 8dp top and bottom padding and 10dp between
//     // items.
//     LazyColumn(
//         modifier = Modifier.fillMaxSize(),
//         contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
//         verticalArrangement = Arrangement.spacedBy(10.dp),
//     ) {
//         // listContent builds the items through the LazyColumn scope passed as its last argument,
//         // and gets the same undoing holder that the dialog reads.
//         listContent(applied, appliedDef, canChange, problem, onShowAll, undoing, onOpenRoute, onPick, this@LazyColumn)
//     }
// 
//     // The dialog exists only while the flag is set, and dismissing it clears the flag without
//     // calling onUndo.
//     if (undoing.value) {
//         // Both buttons get the undoing holder, so either one can close the dialog.
//         AlertDialog(
//             onDismissRequest = { undoing.value = false },
//             confirmButton = { undoConfirmButton(onUndo, undoing) },
//             dismissButton = { cancelUndoButton(undoing) },
//             title = { Text("Undo last apply?") },
//             text = { Text("Restores the previous profile and this organization's accounting language and regional settings in place, and removes the chart accounts and data this apply added (restored to their prior state). Already-registered modules and the list guards are left untouched. Settings-local only - data and audit-log entries on other devices or the server aren't changed.") },
//         )
//     }
// }
// 
// /**
//  * The opt-in is needed because the Material 3 TopAppBar used here is marked experimental.
//  */
// @OptIn(ExperimentalMaterial3Api::class)
// @Composable
// fun ActivityList(
//     p: AppliedProfile?,
//     now: BusinessActivity?,
//     canChange: Boolean?,
//     problem: String?,
//     onBack: () -> Unit,
//     onShowAll: (Boolean) -> Unit,
//     onOpenRoute: (SetupStep) -> Unit,
//     onPick: (String) -> Unit,
// ) {
//     var undoing by remember { mutableStateOf(false) }
// 
//     // The Scaffold's content padding `inner` is applied to the LazyColumn so the first items are
//     // not drawn under the top bar.
//     Scaffold(
//         topBar = {
//             TopAppBar(
//                 title = { Text("نشاط التطبيق", fontSize = 17.sp, fontWeight = FontWeight.Bold) },
//                 navigationIcon = { ErpBackButton(onBack) })
//         }
//     ) { inner ->
//         LazyColumn(
//             modifier = Modifier.fillMaxSize().padding(inner),
//             contentPadding = PaddingValues(14.dp),
//             verticalArrangement = Arrangement.spacedBy(12.dp)
//         ) {
//             // Header card for the applied profile; the general activity has none
//             if (p != null && now != null && now.key != "general") {
//                 // Both p and now are checked first, so Kotlin smart-casts them to non-null inside
//                 // this block and p.company, p.showAll and now.title need no null handling.
//                 item {
//                     ErpSettingsGroup {
//                         Row(
//                             Modifier.padding(18.dp),
//                             verticalAlignment = Alignment.CenterVertically
//                         ) {
//                             ActivityBadge(now, 48)
//                             Spacer(Modifier.width(14.dp))
//                             // weight(1f) gives the text column the width left after the 48 badge
//                             // and the 14 dp spacer, so long titles wrap instead of pushing the row
//                             // wider.
//                             Column(Modifier.weight(1f)) {
//                                 Text(
//                                     now.title,
//                                     color = MaterialTheme.colorScheme.onSurface,
//                                     fontSize = 18.sp,
//                                     fontWeight = FontWeight.Bold
//                                 )
//                                 // For a company-wide profile the label gets " • " plus setBy only
//                                 // when setBy is not blank. A blank setBy gives the bare label,
//                                 // while a name gives the label, the separator and the name. A
//                                 // device-only profile always shows the other label.
//                                 Text(
//                                     if (p.company) {
//                                         "للشركة كلها" +
//                                             if (p.setBy.isNotBlank()) " • ${p.setBy}" else ""
//                                     } else "لهذا الجهاز وحده",
//                                     fontSize = 13.sp,
//                                     color = MaterialTheme.colorScheme.onSurfaceVariant
//                                 )
//                             }
//                         }
//                         ErpSettingsDivider()
//                         // The switch shows p.showAll exactly as passed in and only reports the new
//                         // value through onShowAll, so it moves only after the caller supplies an
//                         // updated profile.
//                         ErpSettingsRow(
//                             Icons.Default.ViewModule,
//                             "إظهار كل الأقسام",
//                             "حتى التي لا يستعملها النشاط",
//                             trailing = { Switch(p.showAll, onCheckedChange = onShowAll) })
//                         ErpSettingsDivider()
//                         ErpSettingsRow(
//                             Icons.Default.Undo,
//                             "تراجع عن التخصيص",
//                             "التطبيق كما كان على هذا الجهاز",
//                             destructive = true,
//                             onClick = {
//                                 undoing = true
//                             })
//                     }
//                 }
//                 // This is still inside the non-general branch, so steps are listed only for an
//                 // applied activity that has at least one step. An empty list drops both the
//                 // heading and the group.
//                 if (now.steps.isNotEmpty()) {
//                     item {
//                         Text(
//                             "إعداد النشاط — خطوة خطوة", fontWeight = FontWeight.SemiBold,
//                             fontSize = 14.sp, modifier = Modifier.padding(horizontal = 4.dp))
//                     }
//                     item {
//                         ErpSettingsGroup {
//                             // A divider goes before every step except the first, so three steps
//                             // give two dividers. The activity picker below uses the same pattern.
//                             now.steps.forEachIndexed { i, s ->
//                                 if (i > 0) ErpSettingsDivider()
//                                 // Tapping a step hands the whole SetupStep to onOpenRoute, and
//                                 // navigation is left to the caller.
//                                 ErpSettingsRow(
//                                     Icons.Default.TaskAlt,
//                                     s.title,
//                                     s.line,
//                                     onClick = { onOpenRoute(s) })
//                             }
//                         }
//                     }
//                 }
//             }
// 
//             item {
//                 Text(
//                     "تغيير النشاط — يُفرد التطبيق لما تستعمله",
//                     fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
//                     modifier = Modifier.padding(horizontal = 4.dp))
//             }
//             // canChange is nullable, so it is compared with false explicitly. Both null and true
//             // hide this notice, and only a definite false shows it. The picker below still appears
//             // either way.
//             if (canChange == false) {
//                 item {
//                     ErpEmpty(
//                         "غير متاح لك",
//                         "تغيير النشاط للشركة يحتاج رئيساً أو مديراً. " +
//                             "تستطيع لهذا الجهاز وحده — متاح لك أيضاً.")
//                 }
//             }
//             // Any non-null problem, even an empty string, gets its own error-coloured item just
//             // above the picker.
//             if (problem != null) {
//                 item {
//                     Text(problem, color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
//                         modifier = Modifier.padding(horizontal = 8.dp))
//                 }
//             }
// 
//             item {
//                 ErpSettingsGroup {
//                     // Each entry returned by D.allActivities() gets one row in the returned order.
//                     // The whole row is clickable and reports only the entry's key through onPick.
//                     D.allActivities().forEachIndexed { i, a ->
//                         if (i > 0) ErpSettingsDivider()
//                         Row(
//                             Modifier.fillMaxWidth().clickable { onPick(a.key) }.padding(14.dp),
//                             verticalAlignment = Alignment.CenterVertically
//                         ) {
//                             ActivityBadge(a, 36)
//                             Spacer(Modifier.width(12.dp))
//                             // The current activity is shown in bold. When now is null, now?.key is
//                             // null and no row is bold.
//                             Text(
//                                 a.title,
//                                 modifier = Modifier.weight(1f),
//                                 fontWeight = if (a.key == now?.key) FontWeight.Bold else FontWeight.Normal
//                             )
//                         }
//                     }
//                 }
//             }
// 
//             item {
//                 Text(
//                     "تخصيص للشركة ينطبق على أجهزة الإدارة كلها. " +
//                         "«للجهاز وحده» لا يمس الآخرين. " +
//                         "هذا لا يحذف بياناتك ولا يعطل شيئاً.",
//                     fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
//                     modifier = Modifier.padding(horizontal = 8.dp))
//             }
//             // A fixed 24 dp spacer ends the list so the last hint does not sit against the bottom
//             // edge.
//             item {
//                 Spacer(Modifier.height(24.dp))
//             }
//         }
//     }
// }
// 
// /**
//  * onAddAccounts receives the toggle's new value; the caller must feed it back as addAccounts for
//  * the extra list to appear.
//  */
// @Composable
// private fun ActivityPreview(
//     activity: BusinessActivity,
//     plan: BusinessProfile.Plan,
//     forCompany: Boolean,
//     problem: String?,
//     accounts: List<PlannedAccount>,
//     canEditChart: Boolean,
//     addAccounts: Boolean,
//     onAddAccounts: (Boolean) -> Unit,
//     onApply: () -> Unit,
// ) {
//     Column(Modifier.fillMaxSize()) {
//         // weight(1f) gives the list only the height the button box leaves over, so the button
//         // stays on screen however long the list grows.
//         LazyColumn(
//             Modifier.weight(1f).fillMaxWidth(),
//             contentPadding = PaddingValues(16.dp, 8.dp),
//             verticalArrangement = Arrangement.spacedBy(10.dp),
//         ) {
//             // Both texts sit in one item so they scroll as a unit, and they appear only when
//             // problem is non-null.
//             if (problem != null) item {
//                 Text(problem, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp, lineHeight = 18.sp)
//                 Text("تم ضبط عناصر تتبُّع افتراضية أيضاً. عدِّلها لاحقاً من «النشاط ومحركات التتبع».",
//                     color = TextSoft, fontSize = 12.sp, lineHeight = 18.sp)
//             }
//             if (activity.type == BusinessActivity.Type.SERVICE) {
//                 item { Callout("نشاطاتُ الخدمات لا تمرّ عبر المخزون ولا تتبع تكلفة البضاعة المباعة عادةً. يمكنك تركُ تتبُّع المخزون معطَّلاً.") }
//             }
//             item {
//                 // A Group always counts, but an Account counts only when existsKey is non-null and
//                 // non-empty; for example 2 groups plus 3 accounts, one with a key, gives n = 3,
//                 // while accounts.size = 5.
//                 val n = accounts.count { when (it) { is PlannedAccount.Group -> true; is PlannedAccount.Account -> !it.existsKey.isNullOrEmpty() } }
//                 // canEditChart selects between the count summary in Arabic digits and a single
//                 // line naming the plan's label.
//                 Text(if (canEditChart)
//                     "هذه معاينة شكلية فقط: ${ED.toArabicDigits(n)} عنصراً (${ED.toArabicDigits(accounts.size)} مع التفرعات) برمزٍ مؤقت ${ED.toArabicDigits(100)} — ستُمنح أرقاماً رسميةً عند التطبيق، ثم تتفرّع إضافياً عند الحاجة."
//                 else
//                     "الشجرة الجاهزة المعتمدة لـ«${plan.planLabel()}».",
//                     color = TextMuted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
//             }
//             item { Text(if (canEditChart) "💡 أضِف ما ينقص لقطاعك أدناه — أو عدِّل مباشرةً: بإمكانك تسمية كل عنصر وتفريعه إلى عناصر فرعية (شجرة بلا حدود)، ثم إضافة/حذف عقد أبناء في الشجرة عند رمز أي فرع، وتغيير المجموعات (الحركة/الإجمالي) في قسم الهيكل." else "💡 لإعادة تسمية عناصر أو تفريع «مبيعات الخدمات» بعد التطبيق: افتح «إعداد الحسابات» ← «تغيير عنوان حساب». للهيكل كاملاً خطّطه مبدئياً في تطوير النشاط ثم طبّق.", color = TextMuted, fontSize = 12.sp, lineHeight = 18.sp) }
//             item { PreviewList(accounts, forCompany) }
//             if (canEditChart) item {
//                 AddRow("إضافة عنصر مطلوب لهذا النشاط", addAccounts, onAddAccounts)
//                 // peekAddAccounts runs again on each recomposition while addAccounts is true;
//                 // modifiable = true applies only to these added rows.
//                 if (addAccounts) PreviewList(    peekAddAccounts(activity, plan), forCompany, modifiable = true)
//             }
//         }
//         // navigationBarsPadding keeps the button above the system navigation bar.
//         Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
//             Button(onClick = onApply, shape = RoundedCornerShape(27.dp),
//                 modifier = Modifier.fillMaxWidth().height(54.dp),
//                 colors = ButtonDefaults.buttonColors(containerColor = activity.color, contentColor = Color.White)) {
//                 Icon(Icons.Default.AutoAwesome, null); Spacer(Modifier.width(8.dp))
//                 Text("خصّص التطبيق لـ«${activity.title}»", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
//             }
//         }
//     }
// }

// The second copy of ActivityBadge (ActivitySettings.6.kt); ActivitySettings.kt keeps the one from ActivitySettings.7.kt.
// /**
//  * Draws a rounded card tinted with the activity colour at 16% alpha, with the icon centred inside.
//  * The icon stays 22 dp at any size, so at 36 it has 7 dp of margin on each side.
//  */
// @Composable
// private fun ActivityBadge(activity: BusinessActivity, size: Int) {
//     val activityTitle = activity.title
// 
//     ElevatedCard(
//         shape = RoundedCornerShape(14.dp),
//         colors = CardDefaults.elevatedCardColors(
//             containerColor = activity.color.copy(alpha = 0.16f)
//         ),
//         modifier = Modifier.size(size.dp),
//     ) {
//         Box(
//             Modifier.fillMaxSize(),
//             contentAlignment = Alignment.Center,
//         ) {
//             // This icon carries the activity title as its description, while the trailing check
//             // and arrow icons have none.
//             Icon(
//                 activity.icon,
//                 contentDescription = activityTitle,
//                 tint = activity.color,
//                 modifier = Modifier.size(22.dp),
//             )
//         }
//     }
// }
