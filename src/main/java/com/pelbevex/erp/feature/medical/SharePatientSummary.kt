/*
 * Builds a patient summary report and shares it, returning a Result that holds any failure from
 * building or sharing instead of throwing.
 */
package com.pelbevex.erp.feature.medical

import android.content.Context
import com.pelbevex.erp.core.report.shareReport
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord

internal suspend fun sharePatientSummary(context: Context, patient: SyncedRecord, data: RecordData) =
    runCatching { shareReport(context, summaryReport(patient, data)) }
