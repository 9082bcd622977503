package com.pelbevex.erp.feature.accounting

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ModernFormDialog

/** طلب فتح محرر الحساب، مع الحساب الأب اختيارياً. */
internal data class ChartEditorRequest(val account: ChartAccount? = null, val parent: ChartAccount? = null)

/**
 * The account editor a [ChartEditorRequest] opens: the account's number and names, or a new posting
 * account under the parent, which takes the parent's type and nature. [onSave] gets the account and
 * its code before the edit.
 */
@Composable
internal fun ChartAccountEditor(request: ChartEditorRequest, onDismiss: () -> Unit, onSave: (ChartAccount, String) -> Unit) {
    val parent = request.parent
    val base = request.account
        ?: ChartAccount("", "", "", parent?.type.orEmpty(), parent?.nature ?: "مدين", parent?.code, true, level = (parent?.level ?: 0) + 1)
    var code by remember(request) { mutableStateOf(base.code) }
    var arabicName by remember(request) { mutableStateOf(base.arabicName) }
    var englishName by remember(request) { mutableStateOf(base.englishName) }
    ModernFormDialog(
        title = if (request.account == null) "إضافة حساب فرعي" else "تعديل الحساب",
        onDismiss = onDismiss,
        onConfirm = { onSave(base.copy(code = code.trim(), arabicName = arabicName.trim(), englishName = englishName.trim()), request.account?.code ?: code.trim()) },
        subtitle = parent?.let { "تحت ${it.code} ${it.arabicName}" },
    ) {
        OutlinedTextField(code, { code = it }, label = { Text("رقم الحساب") }, singleLine = true)
        OutlinedTextField(arabicName, { arabicName = it }, label = { Text("الاسم العربي") }, singleLine = true)
        OutlinedTextField(englishName, { englishName = it }, label = { Text("الاسم الإنجليزي") }, singleLine = true)
    }
}

/** Saves the edited or new account through the sync repository and closes the editor on success. */
internal suspend fun saveChartAccountJob(
    graph: AppGraph,
    tenant: String,
    account: ChartAccount,
    originalCode: String,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
    editor: MutableState<ChartEditorRequest?>,
) {
    runCatching { graph.nativeSyncRepository.saveChartAccount(tenant, account, originalCode) }
        .onSuccess { snapshotState.value = it; editor.value = null; messageState.value = "تم حفظ الحساب ${account.code}. ${it.syncMessage}" }
        .onFailure { messageState.value = it.message ?: "تعذر حفظ الحساب." }
}
