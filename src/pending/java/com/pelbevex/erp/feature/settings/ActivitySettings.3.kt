/*
 * Runs the chosen business activity's setup for one tenant and reports progress through Compose
 * state holders. The flags are reset synchronously, then a coroutine calls BusinessProfile.apply,
 * whose callback writes each step's index and title. On success the view switches to a Done state
 * holding the result; on failure problem gets the exception message or a fixed fallback text.
 */
package com.pelbevex.erp.feature.settings

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.BusinessActivity
import com.pelbevex.erp.data.BusinessProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
                ctx            = context,
                graph          = graph,
                tenantId       = tenant,
                activity       = activity,
                canCreateLocks = canChange.value == true,
                withDemo       = false,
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
