/*
 * Runs the flow for switching one business activity on or off, as a small state machine over
 * ActivityView that moves from the list through choices, plan review and confirmation to a result.
 * Two effects load the tenant's chart of accounts and whether the profile may change, and the
 * confirm card reads both. Confirming starts graph.applyBusinessChange in the page's coroutine
 * scope, and its progress callbacks feed stepIndex and stepTitle to the overlay. When the change
 * ends, afterSettled lowers the overlay first and only then resets the step state and shows the
 * result view.
 */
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
    var view by remember { mutableStateOf<ActivityView>(ActivityView.List) }
    // Null until BusinessProfile.canChange has answered.
    var canChange by remember { mutableStateOf<Boolean?>(null) }
    // One flag drives three things: it shows the overlay, disables every card and turns off the
    // back handler.
    var working by remember { mutableStateOf(false) }
    // Set from onProgress during a change, and reset to 0 and an empty title both when a change
    // starts and after it settles.
    var stepIndex by remember { mutableIntStateOf(0) }
    var stepTitle by remember { mutableStateOf("") }
    // The activity being applied, shown by the overlay.
    var running by remember { mutableStateOf<BusinessActivity?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }

    // Section titles by key, built once for the page.
    val titles = remember {
        // Flattens the entries of every group into one key-to-title map; if two entries share a
        // key, associate keeps the last one.
        sectionGroups.flatMap { it.entries }.associate { it.key to it.title }
    }
    // The tenant's chart of accounts; empty when the snapshot cannot be read.
    var chartAccounts by remember { mutableStateOf<List<ChartAccount>>(emptyList()) }
    // Set back to true on every confirm before it is passed to applyBusinessChange.
    var addChartAccounts by remember { mutableStateOf(true) }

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

    // Lowers the overlay, then runs [apply]; without animation both happen at once.
    fun afterSettled(apply: (() -> Unit)?) {
        // Clears working before apply runs, so the next view is never drawn under the overlay.
        val finish = {
            working = false
            apply?.invoke()
        }
        // With animation off, the overlay drops and apply runs at once on the caller's thread.
        if (!AppPreferences.isAnimationEnabled(context)) {
            finish()
            return
        }
        scope.launch {
            delay(EventJournal.STEP_MOTION_MS)
            // Fades a value from 1 to 0 over the scaled 280 ms. working stays true until the value
            // reaches 0.001 or below, so the overlay stays up for almost the whole tween, and
            // apply runs only after the tween ends.
            animate(
                1f, 0f,
                animationSpec = tween(AppPreferences.scale(280, context))
            ) { value, _ -> working = value > 0.001f }
            apply?.invoke()
        }
    }

    // While a change is running, or on the list view, this handler does not take the back press.
    val backEnabled = view !is ActivityView.List && !working
    BackHandler(enabled = backEnabled) { view = ActivityView.List }

    // Content is keyed on the view value: a new view fades in over 220 ms while the old one fades
    // out over 160 ms.
    AnimatedContent(
        targetState = view,
        transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(160)) },
        label = "activity"
    ) { target ->
        when (target) {
            is ActivityView.List -> {}
            is ActivityView.Choices -> {
                // On confirm, the family picks the next view from the chosen options, the on/off
                // state and canEditChart.
                ActivityChoiceCard(
                    family = target.family,
                    section = target.section,
                    options = target.options,
                    enabled = !working,
                    onCancel = { view = ActivityView.List },
                    onConfirm = { choices ->
                        view = target.family.afterConfirm(
                            target.section, choices, target.isOn, canEditChart
                        )
                    }
                )
            }
            is ActivityView.PlanReview -> {
                // Continuing clears any earlier problem before the view moves on to confirmation.
                PlanReviewCard(
                    section = target.section,
                    problem = problem,
                    enabled = !working,
                    onCancel = { view = ActivityView.List },
                    onContinue = { value ->
                        problem = null
                        view = ActivityView.Confirm(target.section, value)
                    }
                )
            }
            is ActivityView.Confirm -> {
                ActivityConfirmCard(
                    section = target.section,
                    isOn = target.isOn,
                    status = when {
                        // Unknown until the profile has answered.
                        canChange == null -> ChangeStatus.Unknown

                        // For example, turning a section on with 12 accounts loaded gives ADD with
                        // accountCount 12. hasPostedDocuments is called again on every
                        // recomposition of this card.
                        canChange == true -> ChangeStatus.Allowed(
                            action = if (target.isOn) ChangeAction.ADD else ChangeAction.REMOVE,
                            hasDocuments = graph.hasPostedDocuments(),
                            accountCount = chartAccounts.size
                        )

                        else -> ChangeStatus.NeedsProfileSetup
                    },
                    onOpenRoute = onOpenRoute,
                    enabled = !working,
                    onCancel = { view = ActivityView.List },
                    onOpenBooks = onOpenRoute,
                    onConfirm = {
                        view = ActivityView.List
                        running = target.section
                        problem = null
                        addChartAccounts = true
                        working = true
                        stepIndex = 0
                        stepTitle = ""
                        scope.launch {
                            // getOrThrow turns a failed Result into an exception, so a thrown
                            // error and a returned failure take the same path.
                            val result = runCatching {
                                // onProgress writes the step state that the overlay reads while
                                // the change is running.
                                graph.applyBusinessChange(
                                    section = target.section,
                                    isOn = target.isOn,
                                    addChartAccounts = addChartAccounts,
                                    chartAccounts = emptyList(),
                                    onProgress = { step ->
                                        stepIndex = step.index
                                        stepTitle = step.title
                                    }
                                ).getOrThrow()
                            }

                            // A failure becomes an AppChangeResult that carries the current time
                            // and the error message, or a default text when the message is null,
                            // so the result view always has an outcome.
                            val outcome = result.fold(
                                onSuccess = { it },
                                onFailure = { error ->
                                    AppChangeResult(
                                        section = target.section,
                                        isOn = target.isOn,
                                        changedAtMillis = System.currentTimeMillis(),
                                        message = error.message ?: "It could not be changed."
                                    )
                                }
                            )
                            // These resets run only after the overlay has been lowered.
                            afterSettled {
                                view = ActivityView.List
                                problem = null
                                stepIndex = 0
                                stepTitle = ""
                                running = null
                                view = ActivityView.Result(outcome)
                            }
                        }
                    }
                )
            }
            is ActivityView.Result -> {
                // Done is the only way out of the result view here; the back handler also returns
                // to the list.
                ActivityResultCard(
                    outcome = target.outcome,
                    onOpenRoute = onOpenRoute,
                    onDone = { view = ActivityView.List }
                )
            }
        }
    }

    // Covers the page while a change is being applied.
    if (working) {
        // Receives the activity being applied and its current step.
        EngineOverlay(running, stepIndex, stepTitle, 7)
    }
}
