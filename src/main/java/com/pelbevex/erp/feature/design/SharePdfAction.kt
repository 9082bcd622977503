/*
 * A () -> Unit callback that passes the company profile JSON and the record's "Name" value to
 * shareProfilePdf inside a new coroutine.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import com.pelbevex.erp.data.model.SyncedRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class SharePdfAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val companyProfileData: JSONObject,
    private val record: SyncedRecord
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the sharing runs in the given scope and stops if that scope is
        // cancelled.
        scope.launch {
            shareProfilePdf(context, companyProfileData, record["Name"])
        }
    }
}
