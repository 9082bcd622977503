/*
 * Renders the activity settings page as three views (a list of business activities, a preview of
 * one activity, and a done summary), chosen by an ActivityView value. Screen state lives in
 * MutableState holders owned by the caller and passed down, so every view reads and writes the
 * same values. Moving between views only means writing view.value: picking an activity opens its
 * preview, running it hands the shared holders to runActivity, and closing the done view returns
 * to the list.
 */
package com.pelbevex.erp.feature.settings

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ActivityChartPacks
import com.pelbevex.erp.data.AppliedProfile
import com.pelbevex.erp.data.BusinessActivity
import com.pelbevex.erp.data.BusinessProfile
import com.pelbevex.erp.data.model.ChartAccount
import kotlinx.coroutines.CoroutineScope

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
    problem: MutableState<String>,
    view: MutableState<ActivityView>,
    chart: MutableState<List<ChartAccount>>,
    addAccounts: MutableState<Boolean>,
    working: MutableState<Boolean>,
    stepIndex: MutableIntState,
    stepTitle: MutableState<String>,
    running: MutableState<Boolean>,
) {
    // v is the view being drawn, while view is the shared holder that callbacks write to move
    // elsewhere; isAdmin in the preview is true only when canChange.value is exactly true, so an
    // unknown (null) permission counts as not an admin, and the chart plan is remembered per
    // activity key and chart list, so it is recomputed only when either changes.
    when (v) {
        is ActivityView.List -> ActivityList(
            canChange = canChange.value,
            problem = problem.value,
            onPick = { view.value = ActivityView.Preview(it) },
            onOpenRoute = onOpenRoute,
            onShowAll = { BusinessProfile.setShowAll(context, tenant, it) },
            onUndo = { BusinessProfile.undo(context, tenant) },
        )
        is ActivityView.Preview -> ActivityPreview(
            activity = v.activity,
            plan = BusinessProfile.plan(v.activity, titles),
            isAdmin = canChange.value == true,
            problem = problem.value,
            chart = remember(v.activity.key, chart.value) { ActivityChartPacks.plan(v.activity.key, chart.value) },
            canEditChart = canEditChart,
            addAccounts = addAccounts.value,
            onAddAccountsChange = { addAccounts.value = it },
            onRun = {
                runActivity(scope, working, problem, stepIndex, stepTitle, running, context, graph, tenant, canEditChart, canChange, addAccounts, view, v.activity)
            },
        )
        is ActivityView.Done -> ActivityDone(
            a = v.activity,
            steps = v.steps,
            onOpenRoute = onOpenRoute,
            onClose = { view.value = ActivityView.List },
        )
    }
}

/**
 * Lists the activities with the currently applied profile, and asks for confirmation before
 * calling onUndo.
 */
@Composable
private fun ActivityList(
    canChange: Boolean?,
    problem: String,
    onPick: (BusinessActivity) -> Unit,
    onOpenRoute: (String) -> Unit,
    onShowAll: (Boolean) -> Unit,
    onUndo: () -> Unit,
) {
    // Which definition is currently applied.
    val applied: AppliedProfile? = BusinessProfile.current
    // Both applied and appliedDef are null when no profile has been applied yet, and listContent
    // receives both.
    val appliedDef: BusinessActivity? = applied?.definition
    // Remembered across recompositions; while true, the undo confirmation dialog below is shown.
    val undoing = remember { mutableStateOf(false) }

    // The list fills the page, with 16dp side padding, 8dp top and bottom padding and 10dp between
    // items.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // listContent builds the items through the LazyColumn scope passed as its last argument,
        // and gets the same undoing holder that the dialog reads.
        listContent(applied, appliedDef, canChange, problem, onShowAll, undoing, onOpenRoute, onPick, this@LazyColumn)
    }

    // The dialog exists only while the flag is set, and dismissing it clears the flag without
    // calling onUndo.
    if (undoing.value) {
        // Both buttons get the undoing holder, so either one can close the dialog.
        AlertDialog(
            onDismissRequest = { undoing.value = false },
            confirmButton = { undoConfirmButton(onUndo, undoing) },
            dismissButton = { cancelUndoButton(undoing) },
            title = { Text("Undo last apply?") },
            text = { Text("Restores the previous profile and this organization's accounting language and regional settings in place, and removes the chart accounts and data this apply added (restored to their prior state). Already-registered modules and the list guards are left untouched. Settings-local only - data and audit-log entries on other devices or the server aren't changed.") },
        )
    }
}
