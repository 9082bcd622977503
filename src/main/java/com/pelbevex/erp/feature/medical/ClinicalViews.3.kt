/*
 * Small Compose pieces for a clinical record card, plus two plain-text helpers that summarise a
 * prescription and a lab result. Each piece reads named fields from a SyncedRecord and draws an
 * icon or a short line only when its field calls for it. The ColumnScope pieces must be called
 * inside a Column, while the icon pieces can sit in any layout.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.records.num

/**
 * Picks one of two shield icons: the verified icon tinted Blue when true, otherwise the warning
 * icon tinted Amber.
 */
@Composable
private fun ClinicalCardVerifiedIcon(verified: Boolean) {
    Icon(
        if (verified) Icons.Default.Verified else Icons.Default.GppMaybe,
        contentDescription = null,
        tint = if (verified) Blue else Amber,
        modifier = Modifier.size(20.dp)
    )
}

@Composable
private fun ColumnScope.ClinicalCardDueWarning(record: SyncedRecord) {
    // Shows a line only when daysTo returns a count of 60 or less. A negative count such as -3
    // gives the expired message, 0 to 60 gives the remaining-days message, and a null result shows
    // nothing.
    daysTo(record.get("LicenseEnd"))?.takeIf { it <= 60 }?.let { days ->
        Text(
            if (days < 0) "الترخيص منتهٍ" else "الترخيص ينتهي بعد $days يومًا",
            color = Red,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun ClinicalCardKindIcon(record: SyncedRecord) {
    Icon(
        kindIcon(record.get("Kind")),
        contentDescription = null,
        tint = Teal,
        modifier = Modifier.size(20.dp)
    )
}

@Composable
private fun ColumnScope.ClinicalCardReason(record: SyncedRecord) {
    if (record.get("Reason").isNotBlank()) {
        Text(
            record.get("Reason"),
            color = Slate,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun ColumnScope.ClinicalCardFlags(flags: List<String>) {
    if (flags.isNotEmpty()) {
        Text(
            flags.joinToString(" • "),
            color = Red,
            fontSize = 12.sp,
            maxLines = 2
        )
    }
}

@Composable
private fun ColumnScope.ClinicalCardOverride(record: SyncedRecord) {
    // The override reason follows the prefix even when it is blank, so only the prefix may appear.
    if (record.bool("Override")) {
        Text(
            "وُصف رغم تنبيه: ${record.get("OverrideReason")}",
            color = Red,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun ClinicalCardPriority(record: SyncedRecord) {
    // Any priority other than exactly "routine", including an empty one, shows the red icon.
    if (record.get("Priority") != "routine") {
        Icon(Icons.Default.PriorityHigh, contentDescription = null, tint = Red, modifier = Modifier.size(18.dp))
    }
}

@Composable
private fun ColumnScope.ClinicalCardCritical(record: SyncedRecord) {
    if (record.bool("Critical")) {
        // Adds the name from CriticalNotifiedTo, or a not-notified note when that field is blank.
        Text(
            "نتيجة حرجة" + (if (record.get("CriticalNotifiedTo").isBlank()) " — لم تُبلّغ" else " — أُبلغ ${record.get("CriticalNotifiedTo")}"),
            color = Red,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun ColumnScope.ClinicalCardBody(record: SyncedRecord) {
    // Unlike Reason and Explanation, Body is drawn even when blank, so it always takes up a line.
    Text(
        record.get("Body"),
        color = purchaseMuted,
        fontSize = 12.5.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun ColumnScope.ClinicalCardExplanation(record: SyncedRecord) {
    if (record.get("Explanation").isNotBlank()) {
        Text(
            record.get("Explanation"),
            color = purchaseMuted,
            fontSize = 12.5.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Any unknown or empty kind falls back to the generic event icon.
 */
private fun kindIcon(kind: String): ImageVector = when (kind) {
    "video" -> Icons.Default.Videocam
    "voice" -> Icons.Default.Call
    "text" -> Icons.Default.Chat
    "home" -> Icons.Default.Home
    "procedure" -> Icons.Default.Healing
    else -> Icons.Default.Event
}

/** ملخص صيغة الوصفة: التركيز • الجرعة والشكل • الطريق • التكرار • المدة، مع إسقاط الأجزاء الفارغة. */
fun sig(rx: SyncedRecord): String {
    // Form is attached only when a dose exists, so a form alone adds nothing. Days shows only when
    // above zero, so zero or negative days are left out.
    val line1 = listOf(
        rx["Strength"],
        rx["Dose"].takeIf { it.isNotBlank() }?.let { "$it ${rx.label(ClinicalCatalog.drugForms, "Form")}" } ?: "",
        rx.label(ClinicalCatalog.routes, "Route"),
        rx.label(ClinicalCatalog.frequencies, "Frequency"),
        rx.number("Days").takeIf { it > 0 }?.let { "${it.num()} يوم" } ?: ""
    )
    // Blank parts are dropped before joining, so no separators are doubled, and an all-blank
    // record gives an empty string.
    return line1.filter { it.isNotBlank() }.joinToString(" • ")
}

/** سطر نتيجة مختصر: "HGB: 11.2 g/dL (L)". */
fun resultLine(lab: SyncedRecord): String {
    val test = ClinicalCatalog.labTest(lab["Test"])
    // A known qualitative test, or an empty Result, uses ResultText. Otherwise the value and unit
    // are trimmed together, so a missing unit leaves no trailing space. An unknown test takes the
    // numeric path.
    val value = if (test?.qualitative != true && lab["Result"].isNotBlank())
        "${lab["Result"]} ${lab["Unit"]}".trim() else lab["ResultText"]
    // The flag is wrapped in parentheses unless it is blank or "N"; for example, "L" becomes "
    // (L)".
    val flag = lab["Flag"].takeIf { it.isNotBlank() && it != "N" }?.let { " ($it)" } ?: ""
    // Uses the catalog name when the test is known and the raw Test code otherwise. With no value,
    // only the name is returned and any flag is dropped.
    return "${test?.name ?: lab["Test"]}" + if (value.isNotBlank()) ": $value$flag" else ""
}
