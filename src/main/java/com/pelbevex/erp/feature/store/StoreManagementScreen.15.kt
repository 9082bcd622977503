/*
 * Builds a Compose section for a column, editing a deal's start and end dates and times held as
 * strings in caller-owned MutableState values. Stopping the deal goes through the passed act
 * wrapper, with a message and a follow-up that clears editing and reloads.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.feature.hr.HrError
import com.pelbevex.erp.feature.hr.HrTimeField
import com.pelbevex.erp.feature.purchases.PurchaseDateField

// Date and time fields of a deal, its error text and, for a running or not yet started deal, a stop button.
@Composable
private fun ColumnScope.StoreDealsAccountingSection(
    deal: Deal?,
    startDate: MutableState<String>,
    startTime: MutableState<String>,
    endDate: MutableState<String>,
    endTime: MutableState<String>,
    error: MutableState<String>,
    api: StoreAdminApi,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    load: StoreLoad,
    editing: MutableState<Deal?>
) {
                // Each field writes its new text straight into the caller's state, so this section
                // holds no state of its own.
                PurchaseDateField("يبدأ", startDate.value, { startDate.value = it })
                HrTimeField("وقت البدء", startTime.value, { startTime.value = it }, Modifier.fillMaxWidth())
                PurchaseDateField("ينتهي", endDate.value, { endDate.value = it })
                HrTimeField("وقت الانتهاء", endTime.value, { endTime.value = it }, Modifier.fillMaxWidth())
                HrError(error.value)
                // The state must equal one of the two strings exactly; a null deal or any other
                // state hides the stop button.
                if (deal != null && deal.state in setOf("جارٍ الآن", "لم يبدأ")) {
                    OutlinedButton(onClick = {
                        act({
                            // Runs as the suspend block handed to act, not directly on click.
                            api.updateOrderLines(deal.id, "stop")
                        }, "أُوقف عرض البرق.") { editing.value = null; load.reload() }
                    }, Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(12.dp)) { Text("إيقاف البرق", fontWeight = FontWeight.Bold) }
                }
            }
