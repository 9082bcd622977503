/*
 * Runs as a suspend callback after a card read. With a token, it passes every shared screen state
 * holder to cardReaderAdminVerify, tagged with the source "nfc". Without one, it only writes a
 * fixed hint into message.
 */
package com.pelbevex.erp.feature.employeesapp

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CardReaderAdminVerifyOrHint(
    private val token: String?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val graph: AppGraph,
    private val result: MutableState<JSONObject?>,
    private val photo: MutableState<Bitmap?>,
    private val context: Context,
    private val reload: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Copying the nullable property into a local lets the null check smart-cast it to String
        // for the call below.
        val t = token
        if (t != null) {
            cardReaderAdminVerify(
                scope, busy, message, graph, result, photo, context, reload, t,
                "nfc",
            )
        } else {
            message.value = "قُرئت بطاقة ليست بطاقة موظف PELBEVEX، أو التطبيق مغلق على جوال الموظف (افتحه مرة ثم أعد التقريب)."
        }
    }
}
