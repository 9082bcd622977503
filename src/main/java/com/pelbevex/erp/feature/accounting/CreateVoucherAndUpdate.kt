/*
 * Saves a voucher through the repository. On success it writes the new snapshot, the chosen tab
 * and a confirmation message into the caller's Compose states, then closes the voucher dialog; on
 * failure only the message changes. The saving flag is cleared last, whatever the outcome.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun createVoucherAndUpdate(
    graph: AppGraph,
    tenantId: String,
    type: String,
    amount: Double,
    code: String,
    name: String,
    description: String,
    costCenter: String,
    standalone: Boolean,
    initialTab: AccountingTab,
    snapshotState: MutableState<NativeErpSnapshot?>,
    tabState: MutableState<AccountingTab>,
    messageState: MutableState<String?>,
    creatingVoucherState: MutableState<Boolean>,
    voucherTypeForDialogState: MutableState<String?>,
    savingEntryState: MutableState<Boolean>,
) {
    runCatching {
        // The call returns a pair that is destructured into the saved entry and the updated
        // snapshot, and any exception it throws is caught here instead of propagating.
        graph.nativeSyncRepository.createVoucher(tenantId, type, amount, code, name, description, costCenter, null)
    }
        .onSuccess { (entry, updated) ->
            snapshotState.value = updated
            // A standalone receipt/payment screen stays on its own tab; otherwise show the voucher list.
            tabState.value = if (type == "قبض") {
                // Example: a standalone screen opened on Receipt stays on Receipt, while the same
                // type saved from a non-standalone screen switches to Vouchers.
                if (standalone && initialTab == AccountingTab.Receipt) AccountingTab.Receipt
                else AccountingTab.Vouchers
            } else if (type == "صرف") {
                if (standalone && initialTab == AccountingTab.Payment) AccountingTab.Payment
                else AccountingTab.Vouchers
            } else {
                AccountingTab.Vouchers
            }
            messageState.value = "تم حفظ السند ${entry.referenceNo}. ${updated.syncMessage}"
            creatingVoucherState.value = false
            voucherTypeForDialogState.value = null
        }
        .onFailure { messageState.value = it.message ?: "تعذر حفظ السند." }
    savingEntryState.value = false
}
