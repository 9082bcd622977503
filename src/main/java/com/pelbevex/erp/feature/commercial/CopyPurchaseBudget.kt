/*
 * Saves a draft purchase budget built from a plan and tagged as a copy of an existing budget; any
 * thrown error becomes messageState text, while success replaces snapshotState with the saved
 * result.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun copyPurchaseBudget(
    graph: AppGraph,
    tenant: String,
    plan: BudgetPlan,
    budget: PurchaseBudget,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>
) {
    runCatching {
        // Reuses the held snapshot and fetches one only when none is loaded yet.
        val snapshot = snapshotState.value ?: graph.nativeSyncRepository.snapshot(tenant, false)
        val code = graph.nativeSyncRepository.nextPurchaseBudgetCode(snapshot.purchaseBudgets)
        val copied = PurchaseBudget(
            code,
            "${plan.from} — ${plan.to}",
            PurchaseBudgetMath.compute(plan).total,
            0.0, 0.0, "مسودة",
            "منسوخة من ${budget.budgetNo}", plan.toJson()
        )
        // Pairs the new code with the saved snapshot so the success message can name it.
        code to graph.nativeSyncRepository.savePurchaseBudget(tenant, copied)
    }.fold(
        onSuccess = { (code, snapshot) ->
            snapshotState.value = snapshot
            messageState.value = "أُنشئت الموازنة $code للفترة ${plan.from} — ${plan.to}."
        },
        onFailure = { messageState.value = it.message ?: "تعذر نسخ الموازنة." }
    )
}
