/*
 * Opens a run's route through the given callback and does nothing when the route is blank.
 */
package com.pelbevex.erp.feature.scheduler

import com.pelbevex.erp.data.TaskRun

private class OpenRouteAction(
    private val run: TaskRun,
    private val onOpenRoute: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (run.route.isNotBlank()) onOpenRoute(run.route)
    }
}
