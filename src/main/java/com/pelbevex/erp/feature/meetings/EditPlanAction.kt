/*
 * Returns a handler that stores the given plan row in editPlan.
 */
package com.pelbevex.erp.feature.meetings

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.MeetingPlan

private fun editPlanAction(row: MeetingPlan, editPlan: MutableState<MeetingPlan?>): () -> Unit = { editPlan.value = row }
