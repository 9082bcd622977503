package com.pelbevex.erp.feature.settings

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.BusinessProfile
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.feature.modules.sectionGroups
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.BusinessActivity
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.ActivityChartPacks
import com.pelbevex.erp.data.AppliedProfile
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.SetupStep
import com.pelbevex.erp.feature.common.ErpSettingsDivider
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.ErpSettingsRow
import com.pelbevex.erp.feature.common.ErpSettingsSectionTitle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.foundation.background
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import com.pelbevex.erp.data.PlannedAccount
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.text.style.TextAlign
import android.R
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.pelbevex.erp.feature.auth.DotsSquare
import com.pelbevex.erp.feature.auth.dotGround
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.OutlinedButton

// Labels of the setup steps, in order.
private val engineSteps = listOf("قراءة النشاط", "ترتيب الأقسام", "ضبط الصفحة الرئيسية", "ربط تطبيقات الشركة", "تجهيز دليل الحسابات", "حفظ التخصيص", "التحقق")

/*
 * Runs the flow for switching one business activity on or off, as a small state machine over
 * ActivityView that moves from the list through choices, plan review and confirmation to a result.
 * Two effects load the tenant's chart of accounts and whether the profile may change, and the
 * confirm card reads both. Confirming starts graph.applyBusinessChange in the page's coroutine
 * scope, and its progress callbacks feed stepIndex and stepTitle to the overlay. When the change
 * ends, afterSettled lowers the overlay first and only then resets the step state and shows the
 * result view.
 */
/**
 * The page for switching business activities on and off.
 *
 * It loads the tenant's chart of accounts and whether the business profile may change,
 * moves between the list and the detail views, and covers everything with
 * [EngineOverlay] while a change is being applied.
 */
@Composable
fun ActivitySettingsPage(
    graph: AppGraph,
    tenant: String,
    canEditChart: Boolean,
    onOpenRoute: (String) -> Unit
) {
    // Read by afterSettled for the animation preference and the scaled fade length.
    val context = LocalContext.current
    // Jobs launched here are cancelled when the page leaves composition, which stops both a
    // running change and the overlay fade.
    val scope = rememberCoroutineScope()

    // The list view draws nothing in this page, so every flow starts and ends here.
    val viewState = remember { mutableStateOf<ActivityView>(ActivityView.List) }
    var view by viewState
    // Null until BusinessProfile.canChange has answered.
    val canChangeState = remember { mutableStateOf<Boolean?>(null) }
    var canChange by canChangeState
    // One flag drives three things: it shows the overlay, disables every card and turns off the
    // back handler.
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    // Set from onProgress during a change, and reset to 0 and an empty title both when a change
    // starts and after it settles.
    val stepIndexState = remember { mutableIntStateOf(0) }
    var stepIndex by stepIndexState
    val stepTitleState = remember { mutableStateOf("") }
    var stepTitle by stepTitleState
    // The activity being applied, shown by the overlay.
    val runningState = remember { mutableStateOf<BusinessActivity?>(null) }
    var running by runningState
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState

    // Section titles by key, built once for the page.
    val titles = remember {
        // Flattens the entries of every group into one key-to-title map; if two entries share a
        // key, associate keeps the last one.
        sectionGroups.flatMap { it.entries }.associate { it.key to it.title }
    }
    // The tenant's chart of accounts; empty when the snapshot cannot be read.
    val chartState = remember { mutableStateOf<List<ChartAccount>>(emptyList()) }
    var chartAccounts by chartState
    // Set back to true on every confirm before it is passed to applyBusinessChange.
    val addAccountsState = remember { mutableStateOf(true) }
    var addChartAccounts by addAccountsState

    LaunchedEffect(tenant) {
        // Any failure while reading the snapshot leaves an empty list, so the confirm card then
        // reports 0 accounts. The effect runs again whenever tenant changes.
        chartAccounts = runCatching { graph.nativeSyncRepository.snapshot(tenant, false).chartOfAccounts }
            .getOrDefault(emptyList())
    }
    LaunchedEffect(Unit) {
        // Runs once when the page enters composition; the confirm card shows Unknown until it
        // finishes.
        canChange = BusinessProfile.canChange(graph)
    }

    // While a change is running, or on the list view, this handler does not take the back press.
    BackHandler(enabled = view !is ActivityView.List && !working) { view = ActivityView.List }
    AnimatedContent(
        targetState = viewState.value,
        transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(160)) },
        label = "activity"
    ) { target ->
        ActivitySettingsContent(
            target, onOpenRoute, context, tenant, titles, canEditChart, scope, graph, canChangeState, problemState,
            viewState, chartState, addAccountsState, workingState, stepIndexState, stepTitleState, runningState,
        )
    }
    // Covers the page while a change is being applied.
    if (workingState.value) EngineOverlay(runningState.value, stepIndexState.intValue, stepTitleState.value, 7)
}

/*
 * Runs the chosen business activity's setup for one tenant and reports progress through Compose
 * state holders. The flags are reset synchronously, then a coroutine calls BusinessProfile.apply,
 * whose callback writes each step's index and title. On success the view switches to a Done state
 * holding the result; on failure problem gets the exception message or a fixed fallback text.
 */
/** Applies the chosen business activity to the tenant, reporting each step's progress. */
private fun runActivitySettingsPage(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    stepIndex: MutableIntState,
    stepTitle: MutableState<String>,
    running: MutableState<BusinessActivity?>,
    context: Context,
    graph: AppGraph,
    tenant: String,
    canEditChart: Boolean,
    canChange: MutableState<Boolean?>,
    addAccounts: MutableState<Boolean>,
    view: MutableState<ActivityView>,
    activity: BusinessActivity,
) {
    // Reset before launching so an earlier error and step progress don't linger while this run
    // starts.
    working.value = true
    problem.value = null
    stepIndex.intValue = 0
    stepTitle.value = ""
    running.value = activity
    scope.launch {
        runCatching {
            // Locks need canChange exactly true (null counts as false), and accounts are added
            // only when both canEditChart and the toggle are true.
            BusinessProfile.apply(
                c              = context,
                graph          = graph,
                tenant         = tenant,
                a              = activity,
                forCompany     = canChange.value == true,
                showAll        = false,
                addAccounts    = canEditChart && addAccounts.value,
            ) { i, t -> stepIndex.intValue = i; stepTitle.value = t }
        }.onSuccess { acc ->
            view.value = ActivityView.Done(activity, acc)
        }.onFailure { e ->
            problem.value = e.message ?: "\u062a\u0639\u0630\u0631 \u0625\u0643\u0645\u0627\u0644 \u0627\u0644\u062a\u062e\u0635\u064a\u0635."
        }
        // Runs after both outcomes, because runCatching keeps the exception from skipping this
        // line.
        working.value = false
    }
}

/*
 * Renders the activity settings page as three views (a list of business activities, a preview of
 * one activity, and a done summary), chosen by an ActivityView value. Screen state lives in
 * MutableState holders owned by the caller and passed down, so every view reads and writes the
 * same values. Moving between views only means writing view.value: picking an activity opens its
 * preview, running it hands the shared holders to runActivity, and closing the done view returns
 * to the list.
 */
// Content shown for each view of the activity settings page.
@Composable
private fun AnimatedContentScope.ActivitySettingsContent(
    v: ActivityView,
    onOpenRoute: (String) -> Unit,
    context: Context,
    tenant: String,
    titles: Map<String, String>,
    canEditChart: Boolean,
    scope: CoroutineScope,
    graph: AppGraph,
    canChange: MutableState<Boolean?>,
    problem: MutableState<String?>,
    view: MutableState<ActivityView>,
    chart: MutableState<List<ChartAccount>>,
    addAccounts: MutableState<Boolean>,
    working: MutableState<Boolean>,
    stepIndex: MutableIntState,
    stepTitle: MutableState<String>,
    running: MutableState<BusinessActivity?>,
) {
    // v is the view being drawn, while view is the shared holder that callbacks write to move
    // elsewhere; isAdmin in the preview is true only when canChange.value is exactly true, so an
    // unknown (null) permission counts as not an admin, and the chart plan is remembered per
    // activity key and chart list, so it is recomputed only when either changes.
    when (v) {
        is ActivityView.List -> ActivityList(
            now = BusinessProfile.current?.definition,
            steps = BusinessProfile.current?.definition?.steps.orEmpty(),
            onPick = { problem.value = null; view.value = ActivityView.Preview(it) },
            onOpenRoute = onOpenRoute,
            onUndo = { BusinessProfile.undo(context, tenant) },
        )
        is ActivityView.Preview -> Column(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ActivityPreviewItems(
                    accounts = ActivityChartPacks.plan(v.activity.key, chart.value),
                    problem = problem.value,
                    a = v.activity,
                    plan = BusinessProfile.plan(v.activity, titles),
                    forCompany = canChange.value == true,
                    canEditChart = canEditChart,
                    addAccounts = addAccounts.value,
                    onAddAccounts = { addAccounts.value = it },
                )
            }
            Button(
                onClick = { runActivitySettingsPage(scope, working, problem, stepIndex, stepTitle, running, context, graph, tenant, canEditChart, canChange, addAccounts, view, v.activity) },
                enabled = !working.value,
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
            ) { Text("خصّص التطبيق لـ«${v.activity.title}»") }
        }
        is ActivityView.Done -> ActivityDone(
            a = v.activity,
            steps = v.steps,
            onOpenRoute = onOpenRoute,
            onClose = { view.value = ActivityView.List },
        )
    }
}


/*
 * Renders the settings screen for the business activity as a scrolling list inside a Scaffold with
 * a top bar and back button. It keeps no data of its own: the caller passes the applied profile,
 * the current activity, the permission flag and any error text, and every user action goes back
 * out through the lambdas for back, the show-all toggle, opening a setup step and picking an
 * activity. The header card and setup steps appear only when a non-general activity is applied.
 * The picker, hint text and trailing spacer always appear, and the screen changes only when the
 * caller recomposes with new arguments.
 */

/*
 * Builds the settings screen for the setup flow and for choosing the business activity, and
 * drawing pulls in no data of its own: everything comes from the parameters and from
 * BusinessProfile.activities. Each row only reports a tap through a callback: step rows pass their
 * route, activity rows pass the activity, and the undo path ends in onUndo. The only local state
 * is the flag that controls the confirmation dialog. ActivityBadge draws the coloured icon tile
 * placed before each activity row.
 */
// Lists the setup steps and the business activities; the current activity is marked
// with a check, the others with an arrow. Undoing the setup asks for confirmation first.
@Composable
fun ActivityList(
    now: BusinessActivity?,
    steps: List<SetupStep>,
    onPick: (BusinessActivity) -> Unit,
    onOpenRoute: (String) -> Unit,
    onUndo: () -> Unit,
) {
    // Held with remember rather than rememberSaveable, so an open dialog stays open across
    // recompositions but closes if the composable leaves the composition.
    var undoing by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        ErpSettingsGroup {
            // Steps are shown in list order, and each row passes only its route string. With an
            // empty list, the undo row is the only entry in this group.
            steps.forEach { s ->
                ErpSettingsRow(
                    title = s.title,
                    icon = null,
                    onClick = { onOpenRoute(s.route) },
                )
            }
            // Tapping this row only raises the flag; onUndo runs later, from the dialog's confirm
            // button.
            ErpSettingsRow(
                title = "التراجع عن الإعداد",
                icon = null,
                onClick = { undoing = true },
            )
        }

        // Business activity picker
        ErpSettingsGroup {
            // A divider goes before every activity except the first, so three activities get two
            // dividers.
            BusinessProfile.activities.forEachIndexed { index, activity ->
                if (index > 0) ErpSettingsDivider()
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge sits outside ErpSettingsRow, so tapping it does not trigger
                    // onPick.
                    ActivityBadge(activity, 36)
                    // A weight of 1f gives the row all the width left after the 36 dp badge and
                    // the 14 dp start padding.
                    Box(Modifier.weight(1f)) {
                        ErpSettingsRow(
                            title = activity.title,
                            subtitle = activity.line,
                            icon = null,
                            onClick = { onPick(activity) },
                            trailing = {
                                if (now?.key == activity.key) {
                                    // The match is made on key, not on object identity. When now
                                    // is null, every activity shows the arrow instead.
                                    Icon(
                                        Icons.Default.CheckCircle,
                                        contentDescription = null,
                                        tint = activity.color,
                                    )
                                } else {
                                    Icon(
                                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column. Dismissing it or pressing cancel only clears the flag,
    // while confirm clears the flag before calling onUndo.
    if (undoing) {
        AlertDialog(
            onDismissRequest = { undoing = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        undoing = false
                        onUndo()
                    },
                ) { Text("تراجع") }
            },
            dismissButton = {
                TextButton(onClick = { undoing = false }) { Text("إلغاء") }
            },
        )
    }
}


/*
 * Renders a BusinessActivity as a square badge whose corner radius and icon size both scale from
 * one size value, so callers set only the outer size.
 */
// A small badge that draws an activity's icon in white on a rounded, coloured square
// sized by the given value.
@Composable
private fun ActivityBadge(activity: BusinessActivity, size: Int) {
    // The clip comes before the background so the colour fills only the rounded shape. For a size
    // of 40, the corner radius is 12dp.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size * 0.3).dp))
            .background(activity.color),
        contentAlignment = Alignment.Center,
    ) {
        // The icon spans 55% of the box, for example 22dp in a 40dp badge. A null
        // contentDescription marks it as decorative for accessibility.
        Icon(
            imageVector = activity.icon,
            contentDescription = null,
            modifier = Modifier.size((size * 0.55).dp),
            tint = Color.White,
        )
    }
}

/*
 * Shows a preview of how a business activity would set up the account tree, with an apply button
 * fixed at the bottom of the screen. The scrolling list shows an optional problem notice, a note
 * for service activities, a count summary, a hint, and the planned accounts. When the chart can be
 * edited, a toggle reveals extra accounts from peekAddAccounts. The caller owns the addAccounts
 * toggle state and the apply action, so this screen only reads them and reports changes through
 * the callbacks.
 */

/*
 * Builds the lazy-list rows that preview what applying a business activity will change, for use
 * inside a LazyColumn. ActivityPreviewItems emits items in a fixed order: a centered header, a
 * group summarising the BusinessProfile.Plan, an optional group for adding the activity's
 * accounts, a separator group, and finally any problem message. PlanRow is the one-line wrapper
 * used for every plan entry. The caller owns the addAccounts state and receives toggles through
 * onAddAccounts, so this code only reflects that state and never stores it.
 */
// List content of the activity preview, added to a LazyColumn.
private fun LazyListScope.ActivityPreviewItems(
    accounts: List<PlannedAccount>,
    problem: String?,
    a: BusinessActivity,
    plan: BusinessProfile.Plan,
    forCompany: Boolean,
    canEditChart: Boolean,
    addAccounts: Boolean,
    onAddAccounts: (Boolean) -> Unit,
){
    item {
        Column(Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The badge is drawn at size 72, the largest element of the header.
            ActivityBadge(a, 72)
            Spacer(Modifier.height(12.dp))
            Text(a.title, color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(a.line, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
    item { Spacer(Modifier.height(8.dp)) }

    // Every row after the first is preceded by a divider, so dividers sit only between rows that
    // are actually shown.
    item {
        // ── ما الذي سيتغيّر ──────────────────────────
        ErpSettingsGroup {
            // Each list in the plan is shown as one row joined with the Arabic comma; for example,
            // ["A", "B"] becomes "A، B". An empty list produces no row.
            if (plan.first.isNotEmpty())
                PlanRow(Icons.Default.Star, "أولًا في الأقسام", plan.first.joinToString("، "))
            if (plan.hidden.isNotEmpty()) {
                ErpSettingsDivider()
                PlanRow(Icons.Default.VisibilityOff, "تُخفى من الأقسام", plan.hidden.joinToString("، "))
            }
            if (plan.shown.isNotEmpty()) {
                ErpSettingsDivider()
                PlanRow(Icons.Default.Visibility, "تعود إلى الأقسام", plan.shown.joinToString("، "))
            }
            // Only a positive count adds the home-page row; zero or negative counts are skipped.
            if (plan.actions > 0) {
                ErpSettingsDivider()
                PlanRow(Icons.Default.Bolt, "الصفحة الرئيسية", "${plan.actions} إجراءات سريعة للنشاط أولًا")
            }
            if (plan.apps.isNotEmpty()) {
                ErpSettingsDivider()
                PlanRow(Icons.Default.Apps, "تطبيقات الشركة المقترحة", plan.apps.joinToString("، "))
            }
            // The scope row is always emitted, so the group is never empty even when every plan
            // list is empty. It names all company devices when forCompany is true, or only this
            // device otherwise.
            ErpSettingsDivider()
            PlanRow(if (forCompany) Icons.Default.Business else Icons.Default.Smartphone,
                "يُطبّق على", if (forCompany) "كل أجهزة الشركة" else "هذا الجهاز وحده")
        }
    }
    // ── خيار تهيئة الحسابات الذكية ─────────────────────
    if (accounts.isNotEmpty()) {
        item { Spacer(Modifier.height(8.dp)) }
        item {
            ErpSettingsGroup {
                ErpSettingsRow(
                    Icons.Default.AccountTree,
                    "أضف حسابات النشاط",
                    if (canEditChart)
                        "${accounts.count { it.status == PlannedAccount.Status.NEW }} حسابًا جديدًا، " +
                            "دون تغيير أي حساب قائم"
                    else "إضافة الحسابات لمن يملك صلاحية الإعدادات",
                    enabled = canEditChart,
                    trailing = {
                        Switch(checked = addAccounts && canEditChart, onCheckedChange = onAddAccounts,
                            enabled = canEditChart)
                    }
                )
                // Every planned account is listed whatever its status, so the user sees which ones
                // will be skipped as well as which will be added.
                accounts.forEach { acc ->
                    ErpSettingsDivider()
                    when (acc.status) {
                        PlannedAccount.Status.NEW -> ErpSettingsRow(
                            Icons.Default.AddCircleOutline,
                            "${acc.account?.code}  ${acc.pack.name}",
                            "تحت ${acc.parentName}")
                        // Accounts that already exist are drawn disabled and show the existing
                        // entry instead of a code.
                        PlannedAccount.Status.EXISTS -> ErpSettingsRow(
                            Icons.Default.CheckCircleOutline,
                            acc.pack.name, "موجود: ${acc.existing}",
                            enabled = false)
                        // Accounts with no suitable parent group are drawn disabled and name the
                        // pack's slot title.
                        PlannedAccount.Status.NO_PARENT -> ErpSettingsRow(
                            Icons.Default.ErrorOutline,
                            acc.pack.name,
                            "لا مجموعة مناسبة لـ«${acc.pack.slot.title}» في دليلك؛ لن يُضاف",
                            enabled = false)
                    }
                }
            }
        }
        item { Spacer(Modifier.height(8.dp)) }
    }
    item { ErpSettingsGroup { ErpSettingsDivider() } }

    // A non-null problem adds one error-coloured text item at the very end of the list.
    if (problem != null) item { Text(problem, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
}

/** سطر ملخص الخطة */
@Composable
private fun PlanRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, line: String) {
    // The icon, title and line are forwarded unchanged, so plan rows take the shared row's default
    // enabled state and have no trailing content.
    ErpSettingsRow(icon, title, line)
}

/*
 * Shows a blocking full-screen dialog that reports setup progress for a chosen business activity,
 * plus a helper that forwards a setup step's route to a navigation callback. The overlay cannot be
 * dismissed by the user. It disappears only when the caller stops composing it. Its heading and
 * status line are rebuilt from the activity, step, title and total on every recomposition.
 */
/**
 * Hands the step's route string to the callback as is, with no checks here.
 */
private fun openRoute(onOpenRoute: (String) -> Unit, s: SetupStep) {
    onOpenRoute(s.route)
}

@Composable
private fun EngineOverlay(activity: BusinessActivity?, step: Int, title: String, total: Int) {
    // The empty dismiss request and both disabled dismiss flags mean back presses and outside taps
    // are ignored. usePlatformDefaultWidth = false lets the content span the full screen width.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Remove the platform dim layer and keep the screen on while the overlay is shown.
        val oid = LocalView.current
        // SideEffect runs after every successful composition, so these window settings are
        // reapplied each time. If the view's parent is not a DialogWindowProvider, the safe cast
        // yields null and nothing is changed.
        SideEffect {
            val window = (oid.parent as? DialogWindowProvider)?.window
            if (window != null) {
                window.setWindowAnimations(R.style.Animation_Dialog)
                window.setDimAmount(0f)
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        val ink = MaterialTheme.colorScheme.onSurface
        val muted = MaterialTheme.colorScheme.onSurfaceVariant
        // Full-screen dotted ground.
        Box(modifier = Modifier.fillMaxSize().dotGround(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The top weight 1f and bottom weight 1.2f split the leftover height, so the
                // content sits slightly above the vertical centre.
                Spacer(Modifier.weight(1f))

                // The selected activity's icon.
                activity?.let { ActivityBadge(it, 64) }

                Spacer(Modifier.height(20.dp))
                // A null activity drops both the badge above and the activity title from this
                // heading.
                Text(
                    if (activity != null) "جارٍ تهيئة التطبيق لـ«${activity.title}»" else "جارٍ تهيئة التطبيق",
                    color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(36.dp))
                // Dots square from the welcome screen.
                DotsSquare()
                Spacer(Modifier.height(24.dp))
                // Status line: the current phase + progress out of the total.
                // A blank title shows a neutral "يبدأ…" instead.
                val phase = title.ifBlank { "يبدأ…" }
                // step is shown one-based and capped at total. For example, step 0 of 5 shows 1/5,
                // and step 5 of 5 shows 5/5 rather than 6/5.
                val shown = (step + 1).coerceAtMost(total)
                Text("$phase  $shown/$total", color = muted, fontSize = 13.5.sp, textAlign = TextAlign.Center)

                Spacer(Modifier.weight(1.2f))
            }
        }
    }
}

/*
 * Builds the completion screen for a chosen BusinessActivity as one scrolling list, from the
 * activity and the profile steps passed in. Data only flows inward: neither argument is changed,
 * and no state is kept beyond remembered click handlers. User actions leave through the two
 * callbacks. Tapping an activity setup step passes that step's route string to onOpenRoute, and
 * the button at the end calls onClose.
 */
// Completion screen: a header with the activity's badge and title, the profile steps,
// the activity's setup steps and the close button.
@Composable
private fun ActivityDone(
    a: BusinessActivity,
    steps: List<BusinessProfile.Step>,
    onOpenRoute: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Each block below is its own lazy item, so the 10dp spacing falls between the header, the
    // groups, the button and the trailing spacer, not between rows inside a group.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The badge is a 72dp circle filled with the activity colour at 14% alpha, behind
                // a 44dp icon in the full colour, so both shades come from a.color.
                Box(
                    Modifier.size(72.dp).clip(CircleShape).background(a.color.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.CheckCircle, null, Modifier.size(44.dp), tint = a.color) }
                Spacer(Modifier.height(12.dp))
                Text(
                    "خُصّص التطبيق لـ«${a.title}»",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        item {
            ErpSettingsGroup {
                // A divider goes only before rows after the first, so three steps give two
                // dividers. An empty list still draws the group, just with no rows.
                steps.forEachIndexed { i, s ->
                    if (i > 0) ErpSettingsDivider()
                    ErpSettingsRow(
                        Icons.Default.Check,
                        s.title,
                        s.note.takeIf { it.isNotBlank() },
                    )
                }
            }
        }
        // With no activity steps, both the section title and its group are skipped, so no heading
        // appears over an empty group.
        if (a.steps.isNotEmpty()) {
            item { ErpSettingsSectionTitle("خطوات الإعداد لهذا النشاط") }
            item {
                ErpSettingsGroup {
                    a.steps.forEachIndexed { i, s ->
                        if (i > 0) ErpSettingsDivider()
                        ErpSettingsRow(
                            Icons.Default.TaskAlt,
                            s.title,
                            s.line,
                            onClick = remember(onOpenRoute, s) {
                                { onOpenRoute(s.route) }
                            },
                        )
                    }
                }
            }
        }
        item {
            OutlinedButton(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(25.dp),
            ) { Text("إغلاق", fontSize = 17.sp) }
        }
        // The trailing 40dp spacer keeps the close button clear of the list's bottom edge when
        // scrolled fully down.
        item { Spacer(Modifier.height(40.dp)) }
    }
}
