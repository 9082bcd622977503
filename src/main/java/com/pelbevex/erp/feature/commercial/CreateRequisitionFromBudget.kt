/*
 * Builds a draft purchase requisition for one installment of a budget plan, saves it through the
 * sync repository and reports the outcome in Compose state. Everything that can throw runs inside
 * runCatching, so a failure only changes the message and leaves the snapshot and the budget view
 * open.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.Instant
import kotlin.math.ceil

internal suspend fun createRequisitionFromBudget(
    graph: AppGraph,
    tenant: String,
    installment: BudgetInstallment,
    user: AuthUser?,
    budget: PurchaseBudget?,
    plan: BudgetPlan,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
    budgetOpenState: MutableState<Boolean>
) {
    val result = runCatching {
        // A cached snapshot is used when present. The state is updated only from the snapshot the
        // save returns.
        val snapshot = snapshotState.value ?: graph.nativeSyncRepository.snapshot(tenant, false)
        val base = snapshot.purchaseRequisitions
        val ratio = installment.percent / 100.0
        // The new request number is derived from the requisitions already in the snapshot.
        val force = graph.nativeSyncRepository.nextPurchaseRequisitionCode(base)
        val ts = Instant.now().toString()
        // A blank or missing user name falls back to "Android" as the author.
        val by = user?.fullName.orEmpty().ifBlank { "Android" }
        val budgetNo = budget?.budgetNo.orEmpty()
        val purpose = "من موازنة المشتريات ${budgetNo} — دفعة ${installment.date} (${installment.percent}%)"
        // Scale each budget line by the installment's share, rounding quantities up.
        val lines = plan.lines.filter { it.quantity * ratio > 0 }.map {
            // For example, quantity 7 at 30% gives 7 × 0.3 = 2.1, which becomes 3.0. The filter
            // drops lines whose scaled quantity is zero or less, so a 0% installment saves a
            // requisition with no lines.
            CommercialLine(it.code, it.name, it.unit, ceil(it.quantity * installment.percent / 100.0), it.price)
        }
        val created = PurchaseRequisition(
            force,
            ts,
            by,
            "المشتريات",
            installment.date,
            "مسودة",
            purpose,
            lines
        )
        // The save returns a fresh snapshot, which is paired with the request number for the
        // success branch.
        val res = graph.nativeSyncRepository.savePurchaseRequisition(tenant, created)
        created.requestNo to res
    }
    // On success, closing the budget view comes after the snapshot and message are set. On
    // failure, an exception with no message gets a fixed fallback text.
    result.fold(onSuccess = { (no, snap) ->
        snapshotState.value = snap
        messageState.value = "أُنشئ طلب الشراء $no مسودة من الموازنة."
        budgetOpenState.value = false
    }, onFailure = { err ->
        messageState.value = err.message ?: "تعذر إنشاء طلب الشراء."
    })
}
