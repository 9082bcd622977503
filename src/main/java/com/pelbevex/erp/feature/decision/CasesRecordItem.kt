/*
 * Renders one case record as a card body: a header row with the method icon, the name, a status
 * chip and an overflow menu, then a meta line, the first summary line and the outcome. Every field
 * is read from the record by key as a string. The menu's open flag and the record under review are
 * MutableState objects owned by the caller, so this code only writes them. Deleting and status
 * changes are handed back through onDelete and onUpdate.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.data.model.DecisionCatalog
import com.pelbevex.erp.data.model.SyncedRecord

@Composable
internal fun CasesRecordItem(
    record: SyncedRecord,
    menu: MutableState<Boolean>,
    onDelete: (SyncedRecord) -> Unit,
    onUpdate: (SyncedRecord, String) -> Unit,
    review: MutableState<SyncedRecord?>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // الصف العلوي: الأيقونة + العنوان + الحالة + قائمة.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                methodIcon(record["Method"]), null,
                Modifier.size(18.dp), tint = DecMuted,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the name whatever width the icon, chip and menu leave. Long names
            // stop at two lines with an ellipsis.
            Text(
                record["Name"],
                color = DecInk,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            Surface(shape = RoundedCornerShape(50), color = DecSand) {
                Text(
                    statusLabel(record["Status"]),
                    color = DecInk,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                )
            }
            Box {
                // Opening the menu only sets the shared flag. Each item below clears it before
                // acting, and dismissing the menu clears it too.
                SmallIcon(Icons.Default.MoreVert, "المزيد", { menu.value = true })
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { menu.value = false },
                ) {
                    // The actions depend on the raw status. Open and In Progress offer review and
                    // close, Closed offers reopen, and any other value such as Effective gets no
                    // status action.
                    when (record["Status"]) {
                        "Open", "In Progress" -> {
                            // Review leaves the record unchanged and only stores it in review for
                            // the caller to act on.
                            DropdownMenuItem(
                                text = { Text("مراجعتي لهذه الحالة") },
                                onClick = {
                                    menu.value = false
                                    review.value = record
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("إغلاق الحالة") },
                                onClick = {
                                    menu.value = false
                                    onUpdate(record, "Closed")
                                },
                            )
                        }
                        "Closed" -> DropdownMenuItem(
                            text = { Text("إعادة فتح") },
                            onClick = {
                                menu.value = false
                                onUpdate(record, "Open")
                            },
                        )
                    }
                    // Delete sits outside the when, so it appears for every status, including
                    // blank or unknown ones.
                    DropdownMenuItem(
                        text = { Text("حذف", color = DecBad) },
                        onClick = {
                            menu.value = false
                            onDelete(record)
                        },
                    )
                }
            }
        }
        // السطر التعريفي.
        val method = DecisionCatalog.of(record["Method"])
        val meta = buildString {
            // When the catalog has no entry for the method, the title is empty and the line starts
            // with the separator.
            append(method?.title.orEmpty())
            append(" • ")
            // A blank Owner falls back to UpdatedBy.
            append(record["Owner"].ifBlank { record["UpdatedBy"] })
            append(" • ")
            // Keeps at most 16 characters, so a 20-character timestamp loses its last 4 and a
            // shorter one shows whole.
            append(record["UpdatedAt"].take(16))
        }
        Text(meta, color = DecMuted, fontSize = 11.5.sp)
        // Only the first line counts. A summary whose first line is blank shows nothing even if
        // later lines have text, and an empty summary also shows nothing.
        val summaryLine = record["Summary"].lineSequence().firstOrNull()
            ?.takeIf { it.isNotBlank() }
        if (summaryLine != null) {
            Text(summaryLine, color = DecInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        // The outcome appears in full, with no line limit, only when it has non-blank text.
        if (record["Outcome"].isNotBlank()) {
            Text(
                "ما حدث فعلًا: ${record["Outcome"]}",
                color = DecGood,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Maps the six known statuses to Arabic labels. An unknown value is shown as stored, and a blank
 * one as a dash.
 */
internal fun statusLabel(status: String): String = when (status) {
    "Open" -> "مفتوحة"
    "In Progress" -> "قيد المعالجة"
    "Closed" -> "مقفلة"
    "Effective" -> "فعّالة"
    "Mixed" -> "مختلطة"
    "Not Effective" -> "غير فعّالة"
    else -> status.ifBlank { "—" }
}
