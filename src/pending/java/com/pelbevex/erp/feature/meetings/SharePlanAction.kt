/*
 * Returns a handler that passes the plan row to sharePlan.
 */
package com.pelbevex.erp.feature.meetings

import android.content.Context
import com.pelbevex.erp.data.model.MeetingPlan

private fun sharePlanAction(context: Context, row: MeetingPlan): () -> Unit = { sharePlan(context, row) }
