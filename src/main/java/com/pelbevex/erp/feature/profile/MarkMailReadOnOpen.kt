/*
 * Acts as a () -> Unit handler that shows a mail and, when it is unread, marks it read in a
 * coroutine on scope.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class MarkMailReadOnOpen(
    private val mail: Mail,
    private val scope: CoroutineScope,
    private val reading: MutableState<Mail?>,
    private val graph: AppGraph,
    private val data: MutableState<JSONObject?>,
    private val problem: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        reading.value = mail
        // reading is set synchronously first, and this check skips the request for mail that is
        // already read.
        if (!mail.read) {
            scope.launch { markMailAsRead(graph, mail, scope, data, problem) }
        }
    }
}
