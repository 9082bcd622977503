/*
 * Builds the dashboard metric tiles for the clinical tables and decides whether a consent is
 * currently valid. `clinicalTiles` branches on the table name, reads that table's rows from
 * `RecordData`, and counts or sums fields by status, flag or date prefix. Each result becomes a
 * label, a formatted value and a tone colour. Expiry and follow-up counts use `daysTo`, which
 * measures from today, so the same data can give different tiles on different days. A table name
 * with no branch gets an empty list.
 *
 * Renders a clinical record as a card by switching on the record's table name and giving
 * DefaultRecordCard a list of detail lines, a status label paired with a colour, the shared
 * actions, and optional extra content. Status labels come from ClinicalCatalog lookups, while each
 * colour is picked here from the raw Status value. Related names for facility, patient and
 * practitioner are looked up through RecordData each time the card composes. A failed lookup
 * returns null, so that line falls back to an empty string.
 *
 * Small Compose pieces for a clinical record card, plus two plain-text helpers that summarise a
 * prescription and a lab result. Each piece reads named fields from a SyncedRecord and draws an
 * icon or a short line only when its field calls for it. The ColumnScope pieces must be called
 * inside a Column, while the icon pieces can sit in any layout.
 *
 * Renders the extra section beneath a record form, branching on the record's table name to pick
 * cards and buttons for lab orders, appointments, posts, practitioners, prescriptions and
 * encounters. Related rows are found by scanning data.rows for another table and matching a key
 * field such as appointmentKey, practitionerKey or encounterKey against record.key. PDF buttons
 * pass a built report, along with the composition's scope and context, to share, while navigation
 * goes through actions. Most buttons and linked lists are gated on isNew being false, so an
 * unsaved record shows only the cards computed from its own fields.
 *
 * Builds the clinical screen's Compose sections and the actions behind its buttons, all writing to
 * caller-supplied RecordActions, an onOpenPage callback or a CoroutineScope rather than holding
 * state. The status, meeting, encounter-label and prescription-list composables only read record
 * fields. The open helpers either reuse an existing record or create a new one, copying patient
 * and practitioner keys from the current record so the new record stays linked to the same
 * patient. Sharing runs on the given scope so the UI thread never waits for the report.
 *
 * Renders three private sections of a clinical record view: prescription alerts for a drug,
 * lab-order details, and a patient-facing explanation. Each reads its values from the passed
 * records, and only the lab section writes anything back, through actions.quickSave. labDetails
 * combines the catalog test's reference range, up to five earlier verified results of the same
 * test, and an eGFR derived from a creatinine result.
 *
 * Renders clinical record details and a patient summary card with Compose. Credential and activity
 * text comes from SyncedRecord flags and appointment fields, and the summary is computed once per
 * patient and data pair before the card body draws it.
 *
 * Renders the patient summary card inside an existing column. Sections and alerts come from the
 * given Summary, which the caller derives from the synced records, and tapping a row passes its
 * record to the shared actions.
 *
 * Builds a patient's clinical summary by pulling each record table's rows for the patient key
 * through summaryRows, then filtering them by status and sorting them newest first. The
 * resulting lists feed two outputs: short alert strings taken from patient fields and critical
 * labs, and titled sections. Each section pairs a display line with its source row. All sorting
 * compares raw text fields, so it follows chronology only when dates share one format.
 *
 * Compose screen that shows the tenant's peeked snapshot at once, then replaces it with the cached
 * snapshot and every later emitted one while a background refresh runs. Each recomposition
 * re-filters the records into the dashboard lists, which a section builder adds to the LazyColumn.
 *
 * Shows critical lab and imaging records inside a caller's column, each under a red heading and
 * labelled with the patient name looked up through RecordData. Taps only report a page key upward
 * through onOpenPage, so the caller does the navigation.
 *
 * Builds printable PelbevexReport documents from synced clinical records: a patient summary, a visit
 * report, a prescription form and a lab result. Each builder reads fields from a SyncedRecord by
 * string key and looks up related records through RecordData, such as the patient, the
 * practitioner or prescription rows. It then assembles titled sections in a fixed order, with meta
 * lines and a docCode. factsOf supplies the patient block shared by every report, and
 * summaryReport takes its alerts and grouped rows from summaryOf.
 *
 * Builds the clinic dashboard as one Compose screen from a single RecordData snapshot. It filters
 * the medical tables into the day's appointments, unsigned encounters, unacknowledged critical lab
 * and imaging results, expiring licences and unverified practitioners. It then shows those lists
 * as metric tiles and cards in a lazy column. Cards whose list is empty are left out. Clicking a
 * card calls onOpenPage with a page name, so moving between pages is left to the caller.
 */
package com.pelbevex.erp.feature.medical

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.shareReport
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.LabTest
import com.pelbevex.erp.data.model.MedicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseHairline
import com.pelbevex.erp.feature.purchases.PurchaseHeading
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.getPurchaseInk
import com.pelbevex.erp.feature.purchases.getPurchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.records.DefaultRecordCard
import com.pelbevex.erp.feature.records.MetricTiles
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.RecordPalette
import com.pelbevex.erp.feature.records.num
import com.pelbevex.erp.ui.theme.toned
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Each tile tone comes from one of these getters, so a palette change applies to every table at
 * once.
 */
internal val teal: Color get() = toned(0xFF0E7490)
internal val green: Color get() = RecordPalette.green
internal val red: Color get() = RecordPalette.red
internal val amber: Color get() = RecordPalette.amber
internal val blue: Color get() = RecordPalette.blue
internal val slate: Color get() = RecordPalette.slate

// ---------------------------------------------------------------------------
// Small helpers
// ---------------------------------------------------------------------------

internal fun SyncedRecord.label(options: List<Pair<String, String>>, field: String) =
    ClinicalRules.label(options, get(field))

/**
 * Looks up the linked patient by the record's `patientKey` value. `practitioner` below does the
 * same with `practitionerKey` in `MedPractitioners`.
 */
private fun RecordData.patient(r: SyncedRecord) =
    find("MedPatients", r.get("patientKey"))

private fun RecordData.practitioner(r: SyncedRecord) =
    find("MedPractitioners", r.get("practitionerKey"))

/** Days from today until [date], or null when the date does not parse. */
private fun daysTo(date: String): Long? =
    ClinicalRules.date(date)?.let { ChronoUnit.DAYS.between(LocalDate.now(), it) }

/**
 * Whole-number tiles use this. Sums and percentages call `num` directly with their `Double`
 * values.
 */
private fun formatCount(v: Int): String = num(v)

/** An ISO date [days] later; text that is not a date is returned as it is. */
private fun addDays(date: String, days: Long): String =
    runCatching { java.time.LocalDate.parse(date).plusDays(days).toString() }.getOrDefault(date)

/** Dashboard metric tiles per table (label + value + tone), drawn from live data. */
fun clinicalTiles(table: String, data: RecordData): List<Triple<String, String, Color>> {
    // Computed once per call. The "today" and "this month" filters match on a string prefix of
    // this value, with `today.take(7)` as its first seven characters.
    val today = ClinicalRules.today()
    return when (table) {
        "MedFacilities" -> {
            val rows = data.rows(table)
            // `toInt()` drops any fraction of each row's bed count before summing.
            val beds = rows.sumOf { it.number("Beds").toInt() }
            // `daysTo` is negative for past dates, so licences that have already lapsed count here
            // too. An unparseable date falls back to 999 and is left out. A date 45 days ahead
            // gives 45 ≤ 60 and is counted.
            val licExpiring = rows.count { (daysTo(it.get("LicenseEnd")) ?: 999L) <= 60L }
            val suspended = rows.count { it.get("Status") != "active" }
            listOf(
                Triple("المنشآت", formatCount(rows.size), teal),
                Triple("الأسرّة", formatCount(beds), slate),
                Triple("تراخيص تنتهي خلال 60 يومًا", formatCount(licExpiring), amber),
                Triple("موقوفة أو مغلقة", formatCount(suspended), red),
            )
        }
        "MedLabOrders" -> {
            val rows = data.rows(table)
            val awaiting = rows.count { it.get("Status") == "ordered" }
            val inLab = rows.count { it.get("Status") in setOf("collected", "received") }
            val toApprove = rows.count { it.get("Status") == "resulted" }
            // A critical result counts only while nobody has been recorded as notified.
            val critUnnotified = rows.count {
                it.bool("Critical") && it.get("CriticalNotifiedTo").isBlank()
            }
            listOf(
                Triple("بانتظار العينة", formatCount(awaiting), amber),
                Triple("قيد التحليل", formatCount(inLab), blue),
                Triple("بانتظار الاعتماد", formatCount(toApprove), teal),
                Triple("حرجة لم تُبلّغ", formatCount(critUnnotified), red),
            )
        }
        "MedAppointments" -> {
            val rows = data.rows(table)
            // Cancelled appointments are dropped from today's count and from the remote count
            // derived from it.
            val todayRows = rows.filter {
                it.get("StartAt").startsWith(today) && it.get("Status") != "cancelled"
            }
            // The month set keeps every status, cancelled included, so the no-show rate is
            // measured against all appointments booked this month.
            val month = rows.filter { it.get("StartAt").startsWith(today.take(7)) }
            val noShows = month.count { it.get("Status") == "noshow" }
            val remoteToday = todayRows.count { it.get("Kind") in ClinicalCatalog.remoteKinds }
            // Unpaid fees sum over all completed appointments, not just today's or this month's.
            val unpaid = rows.filter { it.get("Status") == "done" && !it.bool("Paid") }
            val fees = unpaid.sumOf { it.number("Fee") }
            // For the no-show tile, 3 no-shows among 20 appointments this month gives 3 × 100 / 20
            // = 15%. An empty month shows a dash rather than dividing by zero. The tile turns
            // amber as soon as one no-show exists.
            listOf(
                Triple("مواعيد اليوم", formatCount(todayRows.size), teal),
                Triple("عن بعد اليوم", formatCount(remoteToday), blue),
                Triple("نسبة عدم الحضور (الشهر)",
                    if (month.isEmpty()) "—" else "${num(noShows * 100.0 / month.size)}%",
                    if (noShows > 0) amber else green),
                Triple("رسوم غير مدفوعة", num(fees), red),
            )
        }
        "MedClaims" -> {
            val rows = data.rows(table)
            // Submitted claims are summed by their claimed `Amount`. The approved and paid tiles
            // below sum the `Approved` field instead.
            val awaiting = rows.filter { it.get("Status") == "submitted" }
                .sumOf { it.number("Amount") }
            val approvedUnpaid = rows.filter {
                it.get("Status") in setOf("approved", "partial")
            }.sumOf { it.number("Approved") }
            // `paid` counts as decided, so the rejection rate uses every claim that has an
            // outcome. One rejected among four decided gives 25%.
            val decided = rows.filter {
                it.get("Status") in setOf("approved", "partial", "rejected", "paid")
            }
            val rejectRate = if (decided.isEmpty()) "—"
            else "${num(decided.count { it.get("Status") == "rejected" } * 100.0 / decided.size)}%"
            val paid = rows.filter { it.get("Status") == "paid" }
                .sumOf { it.number("Approved") }
            listOf(
                Triple("قيد الرد", num(awaiting), amber),
                Triple("مقبول غير محصّل", num(approvedUnpaid), blue),
                Triple("نسبة الرفض", rejectRate, red),
                Triple("محصّل", num(paid), green),
            )
        }
        "MedPosts" -> {
            val rows = data.rows(table)
            val published = rows.count { it.get("Status") == "published" }
            val inReview = rows.count { it.get("Status") == "review" }
            val unanswered = rows.count {
                it.get("Track") == "question" && it.get("Answer").isBlank()
            }
            // Only published posts on the cme track add their hours. `num(cmeHours, 1)` is called
            // with a second argument of 1, unlike the other sums.
            val cmeHours = rows.filter {
                it.get("Track") == "cme" && it.get("Status") == "published"
            }.sumOf { it.number("Hours") }
            listOf(
                Triple("منشورة", formatCount(published), green),
                Triple("قيد المراجعة", formatCount(inReview), amber),
                Triple("أسئلة بلا إجابة", formatCount(unanswered), blue),
                Triple("ساعات التعليم المستمر", num(cmeHours, 1), slate),
            )
        }
        "MedPractitioners" -> {
            val rows = data.rows(table)
            val active = rows.count { it.get("Status") == "active" }
            // A practitioner is counted if either the licence flag or the identity flag is false.
            val unverified = rows.count { !it.bool("LicenseVerified") || !it.bool("IdentityVerified") }
            val licExpiring = rows.count { (daysTo(it.get("LicenseEnd")) ?: 999L) <= 60L }
            val remoteActive = rows.count { it.bool("Remote") && it.get("Status") == "active" }
            listOf(
                Triple("نشطون", formatCount(active), green),
                Triple("بانتظار التوثيق", formatCount(unverified), amber),
                Triple("تراخيص تنتهي خلال 60 يومًا", formatCount(licExpiring), red),
                Triple("استشارات عن بعد", formatCount(remoteActive), teal),
            )
        }
        "MedConsents" -> {
            val rows = data.rows(table)
            val valid = rows.count { consentActive(it) }
            // Revoked consents are left out, so unsigned and revoked rows never overlap.
            val missingSignature = rows.count { !it.bool("Signed") && !it.bool("Revoked") }
            val revoked = rows.count { it.bool("Revoked") }
            // Requiring `consentActive` first means an end date already in the past cannot reach
            // the 30-day test. A parseable date is therefore counted only when it is 0 to 30 days
            // away.
            val expiring = rows.count { consentActive(it) &&
                (daysTo(it.get("EndDate")) ?: 999L) <= 30L }
            listOf(
                Triple("سارية", formatCount(valid), green),
                Triple("غير موقّعة", formatCount(missingSignature), amber),
                Triple("مسحوبة", formatCount(revoked), red),
                Triple("تنتهي خلال 30 يومًا", formatCount(expiring), amber),
            )
        }
        "MedPrescriptions" -> {
            val rows = data.rows(table)
            val awaitingDispense = rows.count { it.get("Status") == "active" }
            // Matches on the `DispensedAt` prefix alone, whatever the prescription's current
            // status.
            val dispensedToday = rows.count { it.get("DispensedAt").startsWith(today) }
            val overrides = rows.count { it.bool("Override") }
            val monthValue = rows.filter { it.get("DispensedAt").startsWith(today.take(7)) }
                .sumOf { it.number("Price") }
            listOf(
                Triple("بانتظار الصرف", formatCount(awaitingDispense), amber),
                Triple("صُرفت اليوم", formatCount(dispensedToday), green),
                Triple("بإقرار تنبيه", formatCount(overrides), red),
                Triple("قيمة المصروف (الشهر)", num(monthValue), slate),
            )
        }
        "MedDocuments" -> {
            val rows = data.rows(table)
            val thisMonth = rows.count { it.get("CreatedAt").startsWith(today.take(7)) }
            // A blank or unparseable `Files` value is counted as having no files only if `number`
            // returns zero or less for it.
            val noFiles = rows.count { it.number("Files") <= 0.0 }
            // Documents with no text are skipped, since there is nothing to explain to the
            // patient.
            val noExplanation = rows.count { it.get("Explanation").isBlank() && !it.get("Text").isBlank() }
            listOf(
                Triple("المستندات", formatCount(rows.size), teal),
                Triple("هذا الشهر", formatCount(thisMonth), blue),
                Triple("بلا ملفات", formatCount(noFiles), amber),
                Triple("بلا شرح للمريض", formatCount(noExplanation), slate),
            )
        }
        "MedEncounters" -> {
            val rows = data.rows(table)
            val todayCount = rows.count { it.get("Date").startsWith(today) }
            // Any status other than "signed" counts as an open draft.
            val openDraft = rows.count { it.get("Status") != "signed" }
            val criticalVitals = rows.count {
                it.get("Date").startsWith(today) && ClinicalRules.vitalFlags(it).isNotEmpty()
            }
            val followUpsWeek = rows.count {
                // A missing date maps to -1 so it falls outside 0..7. That range is inclusive,
                // covering today plus the next seven days.
                val d = daysTo(it.get("FollowUp")) ?: -1L; d in 0L..7L
            }
            listOf(
                Triple("زيارات اليوم", formatCount(todayCount), teal),
                Triple("مسودات غير موقّعة", formatCount(openDraft), amber),
                Triple("علامات حيوية حرجة", formatCount(criticalVitals), red),
                Triple("متابعات هذا الأسبوع", formatCount(followUpsWeek), blue),
            )
        }
        else -> emptyList()
    }
}

/** A consent is valid when signed, not revoked, and within its date window. */
fun consentActive(c: SyncedRecord): Boolean {
    // A consent must be signed and not revoked. Only then are its dates checked.
    if (!c.bool("Signed") || c.bool("Revoked")) return false
    // The comparison is strict, so a consent ending today is still valid. A blank or unparseable
    // end date sets no limit.
    ClinicalRules.date(c.get("EndDate"))?.let { if (it.isBefore(LocalDate.now())) return false }
    // Likewise, a consent starting today is valid. A missing start date imposes no lower bound.
    ClinicalRules.date(c.get("StartDate"))?.let { if (it.isAfter(LocalDate.now())) return false }
    return true
}

// Chooses the detail lines, status and extra content of the record card for each kind of clinical record.
@Composable
fun ClinicalCard(record: SyncedRecord, data: RecordData, actions: RecordActions) {
    // Table names must match exactly, and any table not listed reaches the empty else branch, so a
    // new clinical table shows no card until it gets a branch here.
    when (record.table) {
        "MedPractitioners" -> {
            // The check mark needs both flags, so a practitioner with only one verified gets no
            // mark, though the body line still shows each flag on its own.
            val verified = record.bool("LicenseVerified") && record.bool("IdentityVerified")
            // Any Status other than active or pending, blank included, is coloured red.
            val stateColor = when (record.get("Status")) {
                "active" -> green
                "pending" -> amber
                else -> red
            }
            // The lambda passed after actions draws the check mark only when verified, and the
            // trailing block adds a line showing each flag separately.
            DefaultRecordCard(
                record,
                listOf(
                    record.label(ClinicalCatalog.specialties, "Specialty"),
                    record.get("SubSpecialty"),
                    data.find("MedFacilities", record.get("facilityKey"))?.get("Name").orEmpty(),
                    "ترخيص ${record.get("LicenseNo")} • ${record.label(ClinicalCatalog.countries, "LicenseCountry")}"
                ),
                record.label(ClinicalCatalog.practitionerStates, "Status") to stateColor,
                actions,
            ) {
                if (verified) Text("✓", fontSize = 12.sp, fontWeight = FontWeight.Black, color = green)
                Text(
                    "ترخيص " + (if (record.bool("LicenseVerified")) "✓" else "✗") +
                        " • هوية " + (if (record.bool("IdentityVerified")) "✓" else "✗"),
                    fontSize = 10.sp
                )
            }
        }

        "MedConsents" -> {
            val active = consentActive(record)
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    record.get("Grantee"),
                    listOf(record.get("StartDate"), record.get("EndDate")).filter { it.isNotBlank() }.joinToString(" ← ")
                ),
                when {
                    // The branch order decides the label: Revoked wins even when consentActive is
                    // true, then active, then unsigned, then not yet started, and every remaining
                    // case takes the last label.
                    record.bool("Revoked") -> "مسحوبة"
                    active -> "سارية"
                    !record.bool("Signed") -> "غير موقّعة"
                    ClinicalRules.date(record.get("StartDate"))?.isAfter(LocalDate.now()) == true -> "لم تبدأ"
                    else -> "منتهية"
                } to when {
                    active -> green
                    record.bool("Revoked") -> red
                    else -> amber
                },
                actions
            )
        }

        "MedEncounters" -> {
            // The flags from ClinicalRules are shown as one warning line only when the list is
            // non-empty, so an encounter with no flags has no body text.
            val flags = ClinicalRules.vitalFlags(record)
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    record.get("Date").take(16),
                    listOf(record.get("Icd10"), record.get("Diagnosis")).filter { it.isNotBlank() }.joinToString(" "),
                    data.practitioner(record)?.get("Name").orEmpty()
                ),
                record.label(ClinicalCatalog.encounterStates, "Status") to (if (record.get("Status") == "signed") green else amber),
                actions
            ) {
                if (flags.isNotEmpty()) Text(
                    "⚠ " + flags.joinToString(" • "),
                    fontSize = 10.sp, fontWeight = FontWeight.Black, color = amber
                )
            }
        }

        "MedPrescriptions" -> {
            val stateColor = when (record.get("Status")) {
                "active" -> amber
                "dispensed" -> green
                "partial" -> blue
                else -> slate
            }
            // sig(record) is used twice, once as a detail line and again as the body text.
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    sig(record),
                    data.practitioner(record)?.get("Name").orEmpty(),
                    record.code
                ),
                record.label(ClinicalCatalog.rxStates, "Status") to stateColor,
                actions
            ) {
                Text(sig(record), fontSize = 10.sp)
            }
        }

        "MedLabOrders" -> {
            // cancelled and rejected share slate, and any unlisted Status, blank included, falls
            // to blue.
            val stateColor = when (record.get("Status")) {
                "verified" -> green
                "resulted" -> teal
                "ordered" -> amber
                "cancelled", "rejected" -> slate
                else -> blue
            }
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    resultLine(record),
                    record.get("CreatedAt").take(10),
                    record.code
                ),
                record.label(ClinicalCatalog.labStates, "Status") to stateColor,
                actions,
            ) {
                Text(record.code, fontSize = 10.sp, color = teal)
                Text(resultLine(record), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }

        "MedAppointments" -> {
            val stateColor = when (record.get("Status")) {
                "done" -> green
                "arrived", "inprogress" -> teal
                "confirmed" -> blue
                "noshow", "cancelled" -> slate
                else -> amber
            }
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    data.practitioner(record)?.get("Name").orEmpty(),
                    record.label(ClinicalCatalog.appointmentKinds, "Kind"),
                    record.get("StartAt").take(16)
                ),
                record.label(ClinicalCatalog.appointmentStates, "Status") to stateColor,
                actions,
            ) {
                Text(record.get("StartAt").drop(11).take(5), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = blue)
                Text(record.code, fontSize = 10.sp)
            }
        }

        "MedClaims" -> {
            val stateColor = when (record.get("Status")) {
                "paid" -> green
                "approved" -> blue
                "partial" -> teal
                "rejected" -> red
                "submitted" -> amber
                else -> slate
            }
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    record.label(ClinicalCatalog.claimKinds, "Kind"),
                    "مطالب ${num(record.number("Amount"))}",
                    record.number("Approved").takeIf { it > 0 }?.let { "مقبول ${num(it)}" }.orEmpty()
                ),
                record.label(ClinicalCatalog.claimStates, "Status") to stateColor,
                actions
            )
        }

        "MedFacilities" -> {
            // Beds follow the same rule, and a zero or negative count gives an empty line.
            val beds = record.number("Beds").takeIf { it > 0 }?.let { "${num(it)} سرير" }.orEmpty()
            // Staff is counted by scanning every MedPractitioners row on each composition for a
            // facilityKey equal to this facility's key, and a facility with none still shows a
            // count of 0.
            val staff = data.rows("MedPractitioners").count { it.get("facilityKey") == record.key }
            DefaultRecordCard(
                record,
                listOf(
                    record.label(ClinicalCatalog.facilityKinds, "Kind"),
                    record.get("City"), beds, "$staff ممارس"
                ),
                record.label(ClinicalCatalog.facilityStates, "Status")
                    to (if (record.get("Status") == "active") green else red),
                actions
            )
        }

        "MedDocuments" -> DefaultRecordCard(
            record,
            listOf(
                data.patient(record)?.get("Name").orEmpty(),
                record.get("Source"), record.get("Date"),
                record.number("Files").takeIf { it > 0 }?.let { "${num(it)} ملف" }.orEmpty()
            ),
            record.label(ClinicalCatalog.documentKinds, "Kind") to teal,
            actions
        ) {
            Text(record.get("Source"), fontSize = 10.sp)
        }

        "MedPosts" -> {
            // Only published, review and rejected have their own colours, and every other Status
            // falls to slate.
            val stateColor = when (record.get("Status")) {
                "published" -> green
                "review" -> amber
                "rejected" -> red
                else -> slate
            }
            DefaultRecordCard(
                record,
                listOf(
                    record.label(ClinicalCatalog.postTracks, "Track"),
                    record.label(ClinicalCatalog.specialties, "Specialty"),
                    record.get("Author"),
                    record.get("PublishedAt").take(10)
                ),
                record.label(ClinicalCatalog.postStates, "Status") to stateColor,
                actions
            ) {
                Text(record.get("Author"), fontSize = 10.sp)
            }
        }

        else -> {}
    }
}

/**
 * Picks one of two shield icons: the verified icon tinted blue when true, otherwise the warning
 * icon tinted amber.
 */
@Composable
private fun ClinicalCardVerifiedIcon(verified: Boolean) {
    Icon(
        if (verified) Icons.Default.Verified else Icons.Default.GppMaybe,
        contentDescription = null,
        tint = if (verified) blue else amber,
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
            color = red,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun ClinicalCardKindIcon(record: SyncedRecord) {
    Icon(
        kindIcon(record.get("Kind")),
        contentDescription = null,
        tint = teal,
        modifier = Modifier.size(20.dp)
    )
}

@Composable
private fun ColumnScope.ClinicalCardReason(record: SyncedRecord) {
    if (record.get("Reason").isNotBlank()) {
        Text(
            record.get("Reason"),
            color = slate,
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
            color = red,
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
            color = red,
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
        Icon(Icons.Default.PriorityHigh, contentDescription = null, tint = red, modifier = Modifier.size(18.dp))
    }
}

@Composable
private fun ColumnScope.ClinicalCardCritical(record: SyncedRecord) {
    if (record.bool("Critical")) {
        // Adds the name from CriticalNotifiedTo, or a not-notified note when that field is blank.
        Text(
            "نتيجة حرجة" + (if (record.get("CriticalNotifiedTo").isBlank()) " — لم تُبلّغ" else " — أُبلغ ${record.get("CriticalNotifiedTo")}"),
            color = red,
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
        rx.number("Days").takeIf { it > 0 }?.let { "${num(it)} يوم" } ?: ""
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

// Extra cards and actions shown under a clinical record, chosen by the record's table.
@Composable
fun ClinicalExtra(
    record: SyncedRecord,
    isNew: Boolean,
    data: RecordData,
    actions: RecordActions,
    onOpenPage: (String) -> Unit,
) {
    val context = LocalContext.current
    // Remembered across recompositions, so every onClick below launches its share work in the same
    // scope, which is cancelled when ClinicalExtra leaves the composition.
    val scope = rememberCoroutineScope()
    // A table not matched by any branch here renders nothing at all.
    when (record.table) {
        "MedLabOrders" -> {
            val test = ClinicalCatalog.labTest(record.get("Test"))
            val patient = data.patient(record)
            PurchaseCard { labDetails(test, record, data, patient, actions) }
            // The result card shows when either the structured result or the free-text result has
            // content; a value that is only whitespace counts as empty.
            if (record.get("Result").isNotBlank() || record.get("ResultText").isNotBlank()) {
                PurchaseCard { patientExplanation(record) }
            }
            // Only saved orders in status resulted or verified get the report button; any other
            // status, including a blank one, hides it.
            if (!isNew && record.get("Status") in setOf("resulted", "verified")) {
                OutlinedButton(onClick = { clinicalExtraShare(scope, context, labReport(record, data)) }, modifier = Modifier.fillMaxWidth()) { Text("Lab report PDF") }            }
        }

        "MedAppointments" -> {
            if (!isNew) {
                if (record.get("Kind") in setOf("video", "voice")) {
                    PurchaseCard { clinicalExtraMeeting(record, onOpenPage) }
                }
                // Takes the first matching encounter, or null when there is none; that same value
                // drives both the click handler and the button label, so the two always agree.
                val encounter = data.rows("MedEncounters").firstOrNull { it.get("appointmentKey") == record.key }
                OutlinedButton(onClick = { clinicalExtraOpenEncounter(actions, encounter, record) }, modifier = Modifier.fillMaxWidth()) {
                    clinicalExtraEncounterLabel(encounter)
                }
            }
        }

        "MedPosts" -> {
            // The card is skipped entirely when no personal data is found.
            val personal = ClinicalRules.personalData(record.values, data)
            if (personal.isNotEmpty()) PurchaseCard { ClinicalExtraPersonal(personal) }
        }

        "MedPractitioners" -> {
            if (!isNew) {
                // The full appointment rows are passed to the card, but encounters are only
                // counted.
                val appointments = data.rows("MedAppointments").filter { it.get("practitionerKey") == record.key }
                val encounters = data.rows("MedEncounters").count { it.get("practitionerKey") == record.key }
                PurchaseCard { ClinicalExtraCredentials(record, appointments, encounters) }
            }
        }

        "MedPrescriptions" -> {
            // Unlike the other cards, the alerts card is drawn even when the alert list is empty.
            val alerts = ClinicalRules.rxAlerts(record, data)
            PurchaseCard { alertsSection(record, alerts) }
            if (!isNew) {
                OutlinedButton(onClick = { clinicalExtraShare(scope, context, prescriptionReport(record, data)) }, modifier = Modifier.fillMaxWidth()) { Text("Prescription PDF") }            }
        }

        "MedEncounters" -> {
            val bmi = ClinicalRules.bmi(record.number("Weight"), record.number("Height"))
            val flags = ClinicalRules.vitalFlags(record)
            // A signed encounter shows the vitals card even when there is no BMI and there are no
            // flags.
            if (bmi != null || flags.isNotEmpty() || record.get("Status") == "signed") {
                PurchaseCard { clinicalExtraStatus(record, bmi, flags) }
            }
            if (!isNew) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = { openRecordVitals(actions, record) }, modifier = Modifier.weight(1f)) {
                        Text("Record vitals")
                    }
                    // The new lab order copies the patient and practitioner keys from this
                    // encounter. Its catalog fields fall back to empty strings when labTest
                    // returns null, and the reference limits are written in full, as
                    // ClinicalRules.onChange writes them.
                    OutlinedButton(onClick = {
                        // pre-fill a lab order for this encounter
                        val lab = SyncedRecord.create("MedLabOrders")
                            .with("patientKey", record.get("patientKey"))
                            .with("practitionerKey", record.get("practitionerKey"))
                        val test = ClinicalCatalog.labTest(lab.get("Test"))
                        actions.open(
                            lab
                                .with("Specimen", test?.specimen ?: "")
                                .with("Unit", test?.unit ?: "")
                                .with("RefLow", test?.low?.let { it.toBigDecimal().toPlainString() } ?: "")
                                .with("RefHigh", test?.high?.let { it.toBigDecimal().toPlainString() } ?: ""),
                            true,
                        )
                    }, modifier = Modifier.weight(1f)) { Text("Order lab") }
                    OutlinedButton(onClick = { openVitalsHistory(actions, record, data) }, modifier = Modifier.weight(1f)) {
                        Text("Vitals history")
                    }
                }
                // Prescriptions are linked to this encounter by encounterKey, and the card is left
                // out when none match.
                val rx = data.rows("MedPrescriptions").filter { it.get("encounterKey") == record.key }
                if (rx.isNotEmpty()) PurchaseCard { clinicalExtraDescriptions(rx, actions) }
                OutlinedButton(onClick = { clinicalExtraShare(scope, context, encounterReport(record, data)) }, modifier = Modifier.fillMaxWidth()) { Text("Encounter note PDF") }            }
        }
    }
}

// The share action and several composable sections of the clinical view, plus helpers that open
// encounter, prescription and order records.
private fun clinicalExtraShare(
    scope: CoroutineScope,
    context: Context,
    report: PelbevexReport
) {
    // Any exception from shareReport is caught by runCatching, and a failed share is reported
    // with a short toast.
    scope.launch {
        runCatching { shareReport(context, report) }
            .onFailure {
                if (it !is CancellationException) {
                    Toast.makeText(context, "تعذّر إنشاء التقرير أو مشاركته", Toast.LENGTH_SHORT).show()
                }
            }
    }
}

@Composable
internal fun ColumnScope.clinicalExtraMeeting(
    record: SyncedRecord,
    onOpenPage: (String) -> Unit
) {
    Text("غرفة الاستشارة", color = purchaseInk, fontWeight = FontWeight.Bold)
    // When MeetingCode is blank the record's own code is shown, so a code always appears even
    // before a meeting code is set.
    Text(
        "أنشئ اجتماعًا في «الاجتماعات» وشارك رابطه مع المريض؛ رمز الموعد: " +
            record.get("MeetingCode").ifBlank { record.code },
        color = purchaseMuted,
        fontSize = 12.5.sp,
    )
    Button(
        onClick = { onOpenPage("Meetings") },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.primary),
    ) { Text("📹  فتح شاشة الاجتماعات") }
}

private fun clinicalExtraOpenEncounter(
    actions: RecordActions,
    encounter: SyncedRecord?,
    appointment: SyncedRecord
) {
    // An existing encounter is reopened as is; otherwise a new one is prefilled from the
    // appointment, with Complaint taken from only the first line of Reason (an empty Reason gives
    // an empty Complaint).
    val encounterToOpen = encounter ?: SyncedRecord.create("MedEncounters")
        .with("patientKey", appointment.get("patientKey"))
        .with("practitionerKey", appointment.get("practitionerKey"))
        .with("appointmentKey", appointment.key)
        .with("Date", ClinicalRules.now())
        .with("Complaint", appointment.get("Reason").lineSequence().firstOrNull().orEmpty())
    // The flag is true only when the encounter was just built here.
    actions.open(encounterToOpen, encounter == null)
}

@Composable
internal fun RowScope.clinicalExtraEncounterLabel(encounter: SyncedRecord?) {
    Icon(Icons.Default.NoteAlt, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // The label reflects the same null check that decides between opening and creating in
    // clinicalExtraOpenEncounter.
    Text(if (encounter == null) "فتح سجل الزيارة" else "سجل الزيارة ${encounter.code}")
}

@Composable
internal fun ColumnScope.clinicalExtraStatus(
    record: SyncedRecord,
    bmi: Double?,
    flags: List<String>
) {
    if (record.get("Status") == "signed") {
        // SignedAt is cut to its first 16 characters; a shorter value is shown whole.
        Text(
            "موقّعة من ${record.get("SignedBy")} في ${record.get("SignedAt").take(16)} — لا تُعدّل، يُضاف ملحق فقط.",
            color = blue,
            fontSize = 12.5.sp,
        )
    }
    // A null bmi hides the line entirely rather than showing a placeholder.
    if (bmi != null) {
        Text("مؤشر كتلة الجسم ${ClinicalRules.fmt(bmi)} — ${bmiClass(bmi)}", color = purchaseInk, fontSize = 13.sp)
    }
    if (flags.isNotEmpty()) {
        // Flags are joined with a bullet, so ["a", "b"] shows "a • b"; an empty list shows
        // nothing.
        Text(flags.joinToString(" • "), color = red, fontSize = 12.5.sp)
    }
}

/** Opens this visit's own record, where its vitals are entered. */
private fun openRecordVitals(actions: RecordActions, record: SyncedRecord) = actions.open(record)

/** Opens the visit's patient, whose summary lists the earlier visits and their vitals. */
private fun openVitalsHistory(actions: RecordActions, record: SyncedRecord, data: RecordData) {
    data.patient(record)?.let { actions.open(it) }
}

private fun clinicalExtraOpenPrescription(actions: RecordActions, record: SyncedRecord) {
    // The current record's key becomes encounterKey, tying the new prescription to this visit.
    actions.open(
        SyncedRecord.create("MedPrescriptions")
            .with("patientKey", record.get("patientKey"))
            .with("practitionerKey", record.get("practitionerKey"))
            .with("encounterKey", record.key),
        true,
    )
}

private fun clinicalExtraOpenOrder(
    actions: RecordActions,
    record: SyncedRecord,
    data: RecordData
) {
    // ReferringDoctor is empty when no practitioner is found. Blank parts are dropped from
    // ClinicalIndication, so Diagnosis "X" with a blank Complaint gives "X", and both blank give
    // "".
    actions.open(
        SyncedRecord.create("MedOrders")
            .with("patientKey", record.get("patientKey"))
            .with("ReferringDoctor", data.practitioner(record)?.get("Name").orEmpty())
            .with(
                "ClinicalIndication",
                listOf(record.get("Diagnosis"), record.get("Complaint")).filter { it.isNotBlank() }.joinToString(" — "),
            ),
        true,
    )
}

@Composable
internal fun ColumnScope.clinicalExtraDescriptions(
    rx: List<SyncedRecord>,
    actions: RecordActions
) {
    Text("وصفات الزيارة", color = purchaseInk, fontWeight = FontWeight.Bold)
    // Each prescription row is clickable and opens that existing record through the
    // single-argument open.
    rx.forEach {
        Text(
            "${it.title} — ${sig(it)}",
            modifier = Modifier
                .clickable { actions.open(it) }
                .padding(vertical = 3.dp),
            color = purchaseInk,
            fontSize = 12.5.sp,
        )
    }
}

/**
 * The heading turns green when alerts is empty and red otherwise, and each alert becomes a red
 * bullet line. The closing scope disclaimer is always shown.
 */
@Composable private fun ColumnScope.alertsSection(drug: SyncedRecord, alerts: List<String>) {
    Text(
        if (alerts.isEmpty()) "لا تنبيهات على هذا الدواء من ملف المريض" else "تنبيهات الوصف",
        color = if (alerts.isEmpty()) green else red,
        fontWeight = FontWeight.Bold,
    )
    alerts.forEach { Text("• $it", color = red, fontSize = 12.5.sp) }
    // The quantity line is skipped whenever quantityOf returns null.
    ClinicalRules.quantityOf(drug.values)?.let {
        Text("الكمية المحسوبة: ${num(it)}", color = PurchaseMuted, fontSize = 12.5.sp)
    }
    Text(
        "الفحص يشمل الحساسية والحمل ووظائف الكلى وأشهر التداخلات فقط؛ لا يغني عن مراجعة الصيدلي.",
        color = PurchaseMuted,
        fontSize = 11.5.sp,
    )
}

@Composable private fun ColumnScope.labDetails(
    test: LabTest?,
    order: SyncedRecord,
    data: RecordData,
    patient: SyncedRecord?,
    actions: RecordActions,
) {
    Text(test?.name ?: "التحليل", color = PurchaseInk, fontWeight = FontWeight.Bold)
    // Ranges are shown only for a known, non-qualitative test. A missing bound prints as a dash.
    if (test != null && !test.qualitative) {
        // The critical suffix appears if either bound exists. With only criticalLow 2.5 it reads
        // "< 2.5" followed by an empty high part.
        val critical = if (test.criticalLow != null || test.criticalHigh != null) {
            " • حرج: ${test.criticalLow?.let { "< ${ClinicalRules.fmt(it)}" } ?: ""} ${test.criticalHigh?.let { "> ${ClinicalRules.fmt(it)}" } ?: ""}"
        } else ""
        Text(
            "المدى الطبيعي للبالغين: ${test.low?.let { ClinicalRules.fmt(it) } ?: "—"} – ${test.high?.let { ClinicalRules.fmt(it) } ?: "—"} ${test.unit}$critical",
            color = PurchaseMuted,
            fontSize = 12.5.sp,
        )
    }
    // Earlier results are other orders for the same patient and test with Status "verified",
    // sorted on the ResultedAt string, newest first, and limited to five.
    val prior = data.rows("MedLabOrders")
        .filter {
            it.key != order.key &&
                it.get("patientKey") == order.get("patientKey") &&
                it.get("Test") == order.get("Test") &&
                it.get("Status") == "verified"
        }
        .sortedByDescending { it.get("ResultedAt") }
        .take(5)
    if (prior.isNotEmpty()) {
        Text(
            "السابقة: ${prior.joinToString(" • ") { "${it.get("ResultedAt").take(10)}: ${it.get("Result").ifBlank { it.get("ResultText") }}" }}",
            color = PurchaseInk,
            fontSize = 12.5.sp,
        )
    }
    // eGFR is computed only for a CREA order with a positive result and a loaded patient. Gender
    // "F" selects the female formula.
    if (order.get("Test") == "CREA" && order.number("Result") > 0 && patient != null) {
        val age = ClinicalRules.age(patient)
        val egfr = age?.let { ClinicalCatalog.egfr(order.number("Result"), it, patient.get("Gender") == "F") }
        if (egfr != null) {
            // Colour bands: an eGFR of 25 is red, 45 is amber, and 60 or more is green.
            Text(
                "eGFR (CKD-EPI 2021) ≈ ${ClinicalRules.fmt(egfr, 0)} mL/min/1.73m²",
                color = if (egfr < 30) red else if (egfr < 60) amber else green,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            // Saving requires manage rights and a verified order. EgfrDate takes today's date when
            // ResultedAt is blank.
            if (actions.canManage && order.get("Status") == "verified") {
                TextButton(onClick = {
                    actions.quickSave(
                        patient.with("Egfr", ClinicalRules.fmt(egfr, 0))
                            .with("EgfrDate", order.get("ResultedAt").take(10).ifBlank { ClinicalRules.today() }),
                    )
                }) { Text("حفظ قيمة eGFR في ملف المريض") }
            }
        } else if (age == null) {
            Text("أدخل تاريخ ميلاد المريض لحساب eGFR.", color = PurchaseMuted, fontSize = 12.sp)
        }
    }
}

@Composable private fun ColumnScope.patientExplanation(record: SyncedRecord) {
    Text("للمريض", color = PurchaseInk, fontWeight = FontWeight.Bold)
    Text(labExplanation(record), color = PurchaseInk, fontSize = 13.sp)
}

/**
 * The encounters count is supplied by the caller, not derived from appointments.
 */
@Composable
internal fun ColumnScope.ClinicalExtraCredentials(
    record: SyncedRecord,
    appointments: List<SyncedRecord>,
    encounters: Int,
) {
    Text(
        "التوثيق والنشاط",
        color = getPurchaseInk(),
        fontWeight = FontWeight.Bold,
    )
    val identityText = if (record.bool("IdentityVerified")) "الهوية موثقة" else "الهوية غير موثقة"
    // VerifiedBy is appended in parentheses only when it is non-blank.
    val licenseText = if (record.bool("LicenseVerified")) {
        "الترخيص موثق" + record["VerifiedBy"].takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
    } else {
        "الترخيص غير موثق"
    }
    // The line is green only when both flags are true; a false flag gives amber.
    val allVerified = record.bool("IdentityVerified") && record.bool("LicenseVerified")
    Text(
        listOf(identityText, licenseText).joinToString(" • "),
        color = if (allVerified) green else amber,
        fontSize = 12.5.sp,
    )
    val remoteCount = appointments.count { ClinicalCatalog.remoteKinds.contains(it["Kind"]) }
    // Status must equal "noshow" exactly, so any other spelling or casing is not counted.
    val noShow = appointments.count { it["Status"] == "noshow" }
    Text(
        "${appointments.size} موعد • $remoteCount عن بعد • $encounters زيارة • عدم حضور $noShow",
        color = getPurchaseMuted(),
        fontSize = 12.5.sp,
    )
}

/**
 * An empty list still shows the heading above a blank line.
 */
@Composable
internal fun ColumnScope.ClinicalExtraPersonal(personal: List<String>) {
    Text(
        "بيانات شخصية في النص",
        color = red,
        fontWeight = FontWeight.Bold,
    )
    Text(
        personal.joinToString(" • "),
        color = red,
        fontSize = 12.5.sp,
    )
}

/**
 * Picks one of six labels by the first upper bound the value falls below; for example, 27.3 fails
 * 18.5 and 25.0, then matches below 30.0.
 */
private fun bmiClass(b: Double) = when {
    b < 18.5 -> "ن" +
        "قص " +
        "و" +
        "زن"
    b < 25.0 -> "ط" +
        "بي" +
        "عي"
    b < 30.0 -> "ز" +
        "يادة " +
        "و" +
        "زن"
    b < 35.0 -> "س" +
        "منة " +
        "د" +
        "رجة 1"
    b < 40.0 -> "س" +
        "منة " +
        "د" +
        "رجة 2"
    else -> "س" +
        "منة " +
        "مف" +
        "رطة"
}

@Composable
fun PatientSummary(
    patient: SyncedRecord,
    data: RecordData,
    actions: RecordActions,
) {
    val context = LocalContext.current
    // Coroutines launched from the body with this scope are cancelled when this composable leaves
    // the composition.
    val scope = rememberCoroutineScope()
    // Keyed on patient and data, so summaryOf reruns only when either changes.
    val s = remember(patient, data) { summaryOf(patient, data) }
    PurchaseCard {
        PatientSummaryContent(s, scope, context, patient, data, actions)
    }
}

// Card content of the patient summary: a refreshable header, the alerts line and
// up to eight rows per section; rows backed by a record open it on click.
@Composable
internal fun ColumnScope.PatientSummaryContent(s: Summary, sc: CoroutineScope, ctx: Context, patientRec: SyncedRecord?, data: RecordData, actions: RecordActions) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("الملخص الطبي", color = PurchaseInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (patientRec != null) IconButton(onClick = { sc.launch { sharePatientSummary(ctx, patientRec, data).onFailure { if (it !is CancellationException) Toast.makeText(ctx, "تعذّر إنشاء التقرير أو مشاركته", Toast.LENGTH_SHORT).show() } } }) { Icon(Icons.Filled.Share, "مشاركة الملخص", tint = PurchaseInk) }
    }
    // Alerts are joined into one line, so ["a", "b"] shows as "a • b".
    if (s.alerts.isNotEmpty()) Text(s.alerts.joinToString(" • "), color = red, fontSize = 12.5.sp)
    s.sections.forEach { (title, rows) ->
        if (rows.isNotEmpty()) {
            Text(title, color = PurchaseMuted, fontWeight = FontWeight.Bold, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            // Only the first eight rows show, so a section with 12 rows displays 8.
            rows.take(8).forEach { (line, rec) ->
                val m = if (rec == null) Modifier else Modifier.clickable { actions.open(rec) }
                // Because the click modifier sits before the padding, the padded area is clickable
                // too.
                Text(line, color = PurchaseInk, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth().then(m).padding(vertical = 2.dp))
            }
            HorizontalDivider(thickness = 0.5.dp, color = PurchaseHairline)
        }
    }
}

// ── Patient snapshot derived live from the records ────────────────────

// الملف الطبي الموحَّد مشتقّ من السجلات وقت العرض — لا يُخزَّن
// (المصدر الواحد): فحص جديد يظهر في الملخص تلقائياً.
private fun summaryOf(p: SyncedRecord, data: RecordData): Summary {
    val pk = p.key
    // Visits are ordered newest first, and later steps depend on that order: the vitals and
    // diagnosis picks keep the first matching row.
    val intake = summaryRows(data, pk, "MedEncounters")
        .sortedByDescending { it.get("Date") }
    val activeRx = summaryRows(data, pk, "MedPrescriptions")
        .filter { it.get("Status") in setOf("active", "dispensed", "partial") }
        .sortedByDescending { it.get("CreatedAt") }
    val labs = summaryRows(data, pk, "MedLabOrders")
        .filter { it.get("Status") in setOf("resulted", "verified") }
        .sortedByDescending { it.get("ResultedAt") }
    val imaging = summaryRows(data, pk, "MedOrders")
        .filter { it.get("Status") != "cancelled" }
        .sortedByDescending { it.get("CompletedAt").ifBlank { it.get("CreatedAt") } }
    val now = LocalDateTime.now()
    val upcoming = summaryRows(data, pk, "MedAppointments")
        .filter {
            // A StartAt that fails to parse yields null, and `== true` then excludes that
            // appointment.
            it.get("Status") in setOf("booked", "confirmed") &&
                (ClinicalRules.at(it.get("StartAt"))?.isAfter(now) == true)
        }
        .sortedBy { it.get("StartAt") }
    val consents = summaryRows(data, pk, "MedConsents").filter(::consentActive)

    // تنبيهات سريرية
    val alerts = buildList {
        if (p.get("Allergies").isNotBlank()) add("حساسية: ${p.get("Allergies").replace('\n', '،')}")
        if (p.bool("ContrastAllergy")) add("حساسية من الصبغة")
        if (p.bool("Pregnant")) add("حامل")
        // Only values from 0.1 to 59.9 raise an alert. For example, 45 gives "eGFR 45", while 60,
        // 0 and a missing value give nothing.
        p.number("Egfr")?.takeIf { it in 0.1..59.9 }?.let { add("eGFR ${num(it)}") }
        if (p.get("Implants").isNotBlank()) add("مزروعات: ${p.get("Implants")}")
        // Because labs are sorted newest first, this picks the most recent critical result.
        labs.firstOrNull { it.bool("Critical") }?.let { add("آخر نتيجة حرجة: ${resultLine(it)}") }
    }

    // A visit counts as having vitals only if systolic, temperature or SpO2 is positive, so a row
    // with pulse alone is skipped.
    val latestVitals = intake.firstOrNull {
        it.number("Systolic") > 0.0 || it.number("Temp") > 0.0 || it.number("SpO2") > 0.0
    }
    val chronicList = p.get("Chronic").split('\n', '،', ',')
        .map { it.trim() }.filter(String::isNotBlank)
    val dxList = intake.filter { it.get("Diagnosis").isNotBlank() || it.get("Icd10").isNotBlank() }
        .distinctBy { it.get("Icd10").ifBlank { it.get("Diagnosis") } }
    val latestLabs = labs.distinctBy { it.get("Test") }
        .sortedBy { it.get("Flag").let { f -> if (f in setOf("", "N", "NEG")) 1 else 0 } }

    // مجموع الجرعة التراكمية للأشعة المؤينة.
    val cumulative = imaging.sumOf { it.number("EffectiveDose") }

    val sections = listOf(
        "الأمراض المزمنة" to chronicList.map { it to null },
        "آخر العلامات الحيوية" to listOfNotNull(
            latestVitals?.let {
                buildList {
                    // Diastolic is printed only together with a positive systolic; the lambda
                    // ignores its argument and reads both fields.
                    it.number("Systolic").takeIf { v -> v > 0.0 }?.let { _ ->
                        add("ضغط ${num(it.number("Systolic"))}/${num(it.number("Diastolic"))}")
                    }
                    it.number("Pulse").takeIf { v -> v > 0.0 }?.let { add("نبض ${num(it)}") }
                    it.number("Temp").takeIf { v -> v > 0.0 }?.let { add("حرارة ${ClinicalRules.fmt(it)}") }
                    it.number("SpO2").takeIf { v -> v > 0.0 }?.let { add("SpO₂ ${num(it)}%") }
                    it.number("Glucose").takeIf { v -> v > 0.0 }?.let { add("سكر ${num(it)}") }
                    ClinicalRules.bmi(it.number("Weight"), it.number("Height"))
                        ?.let { b -> add("BMI ${ClinicalRules.fmt(b)}") }
                }.joinToString(" • ") + " (${it.get("Date").take(10)})" to it
            }
        ),
        "التشخيصات" to dxList.map {
            buildList {
                if (it.get("Icd10").isNotBlank()) add(it.get("Icd10"))
                if (it.get("Diagnosis").isNotBlank()) add(it.get("Diagnosis"))
            }.joinToString(" ") + " — " + it.get("Date").take(10) to it
        },
        "الأدوية الحالية" to activeRx.map { "${it.title} — ${sig(it)}" to it },
        "آخر التحاليل" to latestLabs.map { "${resultLine(it)} — ${it.get("ResultedAt").take(10)}" to it },
        ("الأشعة والتشخيص" + if (cumulative > 0.0) " (جرعة تراكمية ${ClinicalRules.fmt(cumulative, 2)} mSv)" else "") to imaging.map {
            // An unknown modality code gives an empty name rather than failing.
            val modality = MedicalCatalog.modality(it.get("Modality"))?.name.orEmpty()
            "$modality — ${it.get("Exam")} • " +
                "${ClinicalRules.label(MedicalCatalog.orderStates, it.get("Status"))}" +
                (if (it.get("Impression").isBlank()) "" else ": ${it.get("Impression")}") to it
        },
        "الزيارات" to intake.map { "${it.get("Date").take(10)} — ${it.get("Complaint")}" to it },
        "المواعيد القادمة" to upcoming.map {
            "${it.get("StartAt").take(16)} — ${ClinicalRules.label(ClinicalCatalog.appointmentKinds, it.get("Kind"))}" +
                " مع ${data.find("MedPractitioners", it.get("practitionerKey"))?.get("Name").orEmpty()}" to it
        },
        "المستندات" to summaryRows(data, pk, "MedDocuments")
            .sortedByDescending { it.get("Date").ifBlank { it.get("CreatedAt") } }
            .map { ("${it.get("Title")} — ${ClinicalRules.label(ClinicalCatalog.documentKinds, it.get("Kind"))} " +
                it.get("Date")).trim() to it },
        "الموافقات السارية" to consents.map {
            "${ClinicalRules.label(ClinicalCatalog.consentPurposes, it.get("Purpose"))} — ${it.get("Grantee")}" to it
        }
    )
    return Summary(alerts, sections)
}

// Medical dashboard: loads the tenant snapshot, keeps it in state, filters the records into
// the overview lists and lays out the page.
@Composable
fun PlatformOverview(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onOpenPage: (String) -> Unit,
) {
    // With no user the tenant is blank, so the effect loads nothing and only the peeked snapshot,
    // or empty RecordData, is shown.
    val tenant = user?.tenantId ?: ""
    val scope = rememberCoroutineScope()
    // The peek runs only on first composition; later snapshots arrive through the effect below.
    var snapshot by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    LaunchedEffect(tenant) {
        if (tenant.isNotBlank()) {
            snapshot = graph.nativeSyncRepository.cachedSnapshot(tenant)
            // The refresh is launched apart so the collect below starts at once; runCatching
            // swallows a failed refresh, leaving the cached data shown.
            scope.launch { runCatching { graph.nativeSyncRepository.refresh(tenant) } }
            // The collect suspends until the tenant changes or the screen leaves composition,
            // which cancels the effect.
            graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
        }
    }
    val data = snapshot?.records ?: RecordData()
    val today = ClinicalRules.today()
    // Dates are matched as text: StartAt must begin with the string from ClinicalRules.today(),
    // and sorting is by string order.
    val appointments = data
        .rows("MedAppointments")
        .filter { it["StartAt"].startsWith(today) && it["Status"] != "cancelled" }
        .sortedBy { it["StartAt"] }
    val criticalLabs = data
        .rows("MedLabOrders")
        .filter { it.bool("Critical") && it["CriticalNotifiedTo"].isBlank() }
    val criticalImaging = data
        .rows("MedOrders")
        .filter { it.bool("Critical") && it["CriticalNotifiedTo"].isBlank() }
    val unsigned = data.rows("MedEncounters").filter { it["Status"] != "signed" }
    val licences = data.rows("MedPractitioners").filter {
        // A missing or unparseable LicenseEnd falls back to 999 and is excluded; 12 days left
        // passes, 45 does not.
        it["Status"] == "active" && (daysTo(it["LicenseEnd"]) ?: 999L) <= 30L
    }
    val pendingVerification = data.rows("MedPractitioners").filter {
        it["Status"] == "pending"
    }
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("لوحة الطب", onBack) }) { pad ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(pad),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The LazyListScope is passed explicitly as `this`.
            platformOverviewSections(criticalLabs, criticalImaging, appointments, licences, pendingVerification, data, unsigned, onOpenPage, this)
        }
    }
}

// Card content of the platform overview that lists unreported critical lab and imaging results;
// each line opens the page of its record type.
/**
 * The dashboard's sections as lazy items: the day's figures, unacknowledged critical results, the
 * day's appointments, unsigned visits, and licences and verifications; empty lists add nothing.
 * Each card opens the page where its records are kept.
 */
private fun platformOverviewSections(
    criticalLabs: List<SyncedRecord>,
    criticalImaging: List<SyncedRecord>,
    appointments: List<SyncedRecord>,
    licences: List<SyncedRecord>,
    pendingVerification: List<SyncedRecord>,
    data: RecordData,
    unsigned: List<SyncedRecord>,
    onOpenPage: (String) -> Unit,
    scope: androidx.compose.foundation.lazy.LazyListScope,
) = with(scope) {
    item("tiles") {
        MetricTiles(listOf(
            Triple("مواعيد اليوم", formatCount(appointments.size), teal),
            Triple("زيارات غير موقّعة", formatCount(unsigned.size), if (unsigned.isEmpty()) green else amber),
            Triple("نتائج حرجة", formatCount(criticalLabs.size + criticalImaging.size), if (criticalLabs.isEmpty() && criticalImaging.isEmpty()) green else red),
            Triple("المرضى", formatCount(data.rows("MedPatients").size), blue),
        ))
    }
    if (criticalLabs.isNotEmpty() || criticalImaging.isNotEmpty()) item("critical") { PurchaseCard { CriticalResults(criticalLabs, criticalImaging, data, onOpenPage) } }
    if (appointments.isNotEmpty()) item("appointments") {
        PurchaseCard(onClick = { onOpenPage("Visits") }) {
            Text("جدول اليوم", color = PurchaseInk, fontWeight = FontWeight.Bold)
            appointments.take(12).forEach { a -> Text("${a["StartAt"].drop(11).take(5)} ${data.patient(a)?.get("Name").orEmpty()}", color = PurchaseInk, fontSize = 13.sp) }
        }
    }
    if (unsigned.isNotEmpty()) item("unsigned") {
        PurchaseCard(onClick = { onOpenPage("Visits") }) {
            Text("زيارات لم تُوقّع ${formatCount(unsigned.size)}", color = amber, fontWeight = FontWeight.Bold)
        }
    }
    if (licences.isNotEmpty() || pendingVerification.isNotEmpty()) item("licences") {
        PurchaseCard(onClick = { onOpenPage("Providers") }) {
            licences.forEach { p -> Text("${p["Name"]} — الترخيص ينتهي ${p["LicenseEnd"]}", color = amber, fontSize = 13.sp) }
            pendingVerification.take(6).forEach { p -> Text("${p["Name"]} — بانتظار التوثيق", color = PurchaseMuted, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun ColumnScope.CriticalResults(criticalLabs: List<SyncedRecord>, criticalImaging: List<SyncedRecord>, data: RecordData, onOpenPage: (String) -> Unit) {
    Text("نتائج حرجة لم تُبلّغ", color = red, fontWeight = FontWeight.Bold)
    // Each list is capped at six separately, so at most twelve result lines appear and any further
    // records are not shown.
    criticalLabs.take(6).forEach { lab ->
        val patient = data.patient(lab)
        // If there is no patient or no Name, the line starts with an empty name before the dash
        // instead of failing.
        Text("${patient?.get("Name").orEmpty()} — ${resultLine(lab)}", color = PurchaseInk, fontSize = 13.sp, modifier = Modifier.clickable { onOpenPage("Lab") })
    }
    criticalImaging.take(6).forEach { order ->
        val patient = data.patient(order)
        // Imaging lines show the order's Exam field and route to the "Exams" page key rather than
        // "Lab".
        Text("${patient?.get("Name").orEmpty()} — ${order["Exam"]}", color = PurchaseInk, fontSize = 13.sp, modifier = Modifier.clickable { onOpenPage("Exams") })
    }
}

private fun summaryRows(data: RecordData, key: String, table: String) =
    data.rows(table).filter { it["patientKey"] == key }

/**
 * Accepts a null patient: every value falls back to an empty string, and the final filter drops
 * blank pairs, so a null patient yields an empty list. The gender and age entry joins only the
 * parts that are non-null, e.g. a gender label and age 42 give "label • 42 سنة", and it disappears
 * when both parts are missing.
 */
private fun factsOf(patient: SyncedRecord?): List<Pair<String, String>> = listOf(
    "المريض" to (patient?.get("Name").orEmpty()),
    "الرقم الطبي" to (patient?.code.orEmpty()),
    "الجنس والعمر" to listOfNotNull(
        patient?.let { ClinicalRules.label(MedicalCatalog.genders, it["Gender"]) },
        ClinicalRules.age(patient)?.let { "$it سنة" }
    ).joinToString(" • "),
    "فصيلة الدم" to (patient?.get("BloodType").orEmpty()),
    "الحساسية" to (patient?.get("Allergies").orEmpty())
).filter { it.second.isNotBlank() }

/** A summary computed from the recorded rows, not a medical opinion. */
internal fun summaryReport(p: SyncedRecord, data: RecordData): PelbevexReport {
    // summaryOf supplies the alerts and the titled row groups; this report reads nothing else from
    // it.
    val s = summaryOf(p, data)
    val sections = buildList<ReportSection> {
        add(ReportSection.Facts("بيانات المريض",
            factsOf(p)))
        // The alerts paragraph is added only when at least one alert exists, and each alert goes
        // on its own line.
        if (s.alerts.isNotEmpty())
            add(ReportSection.Paragraph("تنبيهات",
                s.alerts.joinToString("\n")))
        // Empty groups are skipped and each group is capped at its first 15 rows, so a group of 20
        // rows prints 15 bullets; only the first element of each row pair is shown.
        s.sections.forEach { (title, rows) ->
            if (rows.isNotEmpty())
                add(ReportSection.Paragraph(title,
                    rows.take(15).joinToString("\n") { "• " + it.first }))
        }
    }
    return PelbevexReport(
        subtitle = "الملخص الطبي",
        title = p["Name"] + " • " + p.code,
        sections = sections,
        notes = buildList {
            add("ملخص محسوب من السجلات المسجلة في النظام، وليس رأيًا طبيًا.")
        },
        code = "MED"
    )
}

/** تقرير الزيارة — الفحوصات والتشخيص والوصفات في مستند واحد. */
private fun encounterReport(e: SyncedRecord, data: RecordData): PelbevexReport {
    // The patient may be null; factsOf and the orEmpty in the title both tolerate that.
    val patient = data.patient(e)
    // A vital is listed only when its numeric value is above zero, so zero or unrecorded readings
    // are left out. Blood pressure is keyed on Systolic and printed as systolic/diastolic, e.g.
    // 120 and 80 give "120/80". Other vitals go through ClinicalRules.fmt, with a trailing ".0"
    // removed.
    val vitals = listOf("الحرارة" to "Temp", "النبض" to "Pulse", "الضغط" to "Systolic",
        "التنفس" to "RespRate", "SpO₂" to "SpO2", "السكر" to "Glucose", "الوزن" to "Weight")
        .filter { e.number(it.second) > 0 }
        .map { (n, k) -> n to (if (k == "Systolic")
            "${num(e.number("Systolic"))}/${num(e.number("Diastolic"))}"
        else ClinicalRules.fmt(e.number(k)).removeSuffix(".0")) }
    // Selects the prescriptions whose encounterKey equals this visit's key.
    val rx = data.rows("MedPrescriptions")
        .filter { it["encounterKey"] == e.key }
    return PelbevexReport(
        subtitle = "تقرير زيارة",
        title = (patient?.get("Name").orEmpty()) + " • " +
            e["Date"].take(16),
        kpis = listOf(ReportKpi("الحالة",
            e.label(ClinicalCatalog.encounterStates, "Status"))),
        sections = buildList<ReportSection> {
            add(ReportSection.Facts("المريض", factsOf(patient)))
            // This section is always added, even when both complaint and history are blank, which
            // leaves an empty paragraph.
            add(ReportSection.Paragraph("الشكوى والقصة",
                listOf(e.get("Complaint"), e.get("History"))
                    .filter { !it.isNullOrBlank() }.joinToString("\n")))
            if (vitals.isNotEmpty())
                add(ReportSection.Facts("العلامات الحيوية", vitals))
            (e.get("Examination")?.takeIf { it.isNotBlank() })?.let {
                add(ReportSection.Paragraph("الفحص السريري", it))
            }
            // Joins the ICD-10 code and the diagnosis with a dash, skipping blanks, and shows "—"
            // when both are empty.
            add(ReportSection.Paragraph("التشخيص",
                listOf(e.get("Icd10"), e.get("Diagnosis"))
                    .filter { !it.isNullOrBlank() }.joinToString(" — ")
                    .ifBlank { "—" }))
            (e.get("Plan")?.takeIf { it.isNotBlank() })?.let {
                add(ReportSection.Paragraph("الخطة", it))
            }
            // The prescription table appears only when the visit has linked prescriptions, with
            // one row per prescription built from its title and sig().
            if (rx.isNotEmpty()) add(ReportSection.Table(
                title = "الوصفات",
                columns = listOf(ReportColumn("الدواء", 1.4f),
                    ReportColumn("الاستعمال", 2.6f)),
                rows = rx.map { ReportRow(listOf(it.title, sig(it))) }))
            (e.get("Addendum")?.takeIf { it.isNotBlank() })?.let {
                add(ReportSection.Paragraph("ملحق", it))
            }
        },
        notes = buildList {
            // Falls back from the linked practitioner's name to SignedBy, then to "—".
            add("الطبيب: " + (data.practitioner(e)?.get("Name")
                ?: e.get("SignedBy").ifBlank { "—" }))
            e.get("FollowUp").takeIf { it.isNotBlank() }?.let { add("المتابعة: $it") }
        },
        code = "ENC"
    )
}

/** نموذج الوصفة الطبية. */
private fun prescriptionReport(rx: SyncedRecord, data: RecordData): PelbevexReport {
    // When no practitioner is found, the name shows "—" and the license line becomes null, which
    // filterNotNull removes.
    val doctor = data.practitioner(rx)
    return PelbevexReport(
        subtitle = "وصفة طبية",
        title = rx.code,
        sections = buildList<ReportSection> {
            add(ReportSection.Facts("المريض", factsOf(data.patient(rx))))
            // A single-row table: title and Brand are joined with " / " when non-blank, followed
            // by the usage from sig() and the quantity formatted by num.
            add(ReportSection.Table(
                title = "الدواء",
                columns = listOf(ReportColumn("الدواء", 1.4f),
                    ReportColumn("الاستعمال", 2.2f),
                    ReportColumn("الكمية", 0.7f)),
                rows = listOf(ReportRow(listOf(
                    listOf(rx.title, rx.get("Brand"))
                        .filter { !it.isNullOrBlank() }.joinToString(" / "),
                    sig(rx), num(rx.number("Quantity")))))))
            (rx.get("Instructions")?.takeIf { it.isNotBlank() })?.let {
                add(ReportSection.Paragraph("تعليمات", it))
            }
        },
        notes = listOf(
            "الطبيب: " + (doctor?.get("Name") ?: "—"),
            doctor?.let { "ترخيص " + it.get("LicenseNo") },
            "التكرارات: " + num(rx.number("Refills"))
        ).filterNotNull(),
        code = "RX"
    )
}

/** تقرير التحليل — القيمة والمدى والتقييم + الشرح المبسّط. */
private fun labReport(lab: SyncedRecord, data: RecordData): PelbevexReport {
    // اختبار نصي (موجب/سلبي): لا قيمة رقمية ولا رنج مرجعي
    val qualitative = ClinicalCatalog.labTest(lab["Test"])?.qualitative == true
    // The critical KPI is added only when Critical is true and shows who was notified, or "—". In
    // meta, take(16) keeps at most the first 16 characters of each timestamp.
    return PelbevexReport(
        subtitle = "نتيجة تحليل",
        title = (ClinicalCatalog.labTest(lab["Test"])?.name ?: lab["Test"]) +
            " • " + lab.code,
        kpis = listOfNotNull(
            ReportKpi("الحالة",
                lab.label(ClinicalCatalog.labStates, "Status")),
            if (lab.bool("Critical"))
                ReportKpi("نتيجة حرجة", lab.get("CriticalNotifiedTo")
                    .ifBlank { "—" }) else null
        ),
        sections = buildList<ReportSection> {
            add(ReportSection.Facts("المريض", factsOf(data.patient(lab))))
            // The result column prefers Result and falls back to ResultText when Result is blank.
            // For non-qualitative tests the range is "low – high" with each missing bound shown as
            // "—", e.g. RefLow 3.5 and no RefHigh give "3.5 – —".
            add(ReportSection.Table(
                title = "النتيجة",
                columns = listOf(ReportColumn("التحليل", 1.4f),
                    ReportColumn("النتيجة", 1.0f), ReportColumn("الوحدة", 0.7f),
                    ReportColumn("المدى", 1.0f), ReportColumn("التقييم", 0.8f)),
                rows = listOf(ReportRow(listOf(
                    ClinicalCatalog.labTest(lab["Test"])?.name ?: lab["Test"],
                    lab.get("Result").ifBlank { lab.get("ResultText") },
                    lab.get("Unit"),
                    if (qualitative) "—" else
                        (lab.get("RefLow").ifBlank { "—" }) + " – " +
                            (lab.get("RefHigh").ifBlank { "—" }),
                    lab.label(ClinicalCatalog.labFlags, "Flag"))))))
            // The plain-language paragraph from labExplanation is always added, after the result
            // table.
            add(ReportSection.Paragraph(
                "شرح مبسط للمريض", labExplanation(lab)))
        },
        notes = listOf(
            "العينة: " + lab.get("Specimen") + " • سُحبت " +
                lab.get("CollectedAt").take(16),
            "اعتمدها: " + (lab.get("VerifiedBy").ifBlank { "—" }) +
                " " + lab.get("VerifiedAt").take(16)
        ),
        code = "LAB"
    )
}

// Clinic dashboard: metric tiles, critical results, the day's appointments,
// licences and verifications, and an empty-state prompt.
@Composable
private fun PlatformOverview(
    data: RecordData,
    totalCount: (String) -> Int,
    onOpenPage: (String) -> Unit,
) {
    // today is read once, so every filter below compares against the same value within one
    // composition.
    val today = ClinicalRules.today()
    // Keeps appointments whose StartAt string begins with today and whose status is not a dead
    // state. Sorting the raw StartAt strings gives time order only when every value uses the same
    // fixed-width timestamp layout.
    val appointments = data.rows("MedAppointments").filter { it.get("StartAt").startsWith(today) && it.get("Status") !in ClinicalCatalog.appointmentDeadStates }.sortedBy { it.get("StartAt") }
    // Any note status other than "draft" counts as signed here.
    val unsigned = data.rows("MedEncounters").filter { it.get("NoteStatus") == "draft" }
    // A lab order stays critical until its status becomes "verified". A Critical value of anything
    // but "1" never counts.
    val criticalLabs = data.rows("MedLabOrders").filter { it.get("Critical") == "1" && it.get("Status") != "verified" }
    // Imaging uses a different rule from labs: status "critical" marks the result, and only
    // CriticalAcknowledged == "1" clears it.
    val criticalImaging = data.rows("MedImagingOrders").filter { it.get("Status") == "critical" && it.get("CriticalAcknowledged") != "1" }
    // Compares dates as strings, so it relies on a sortable date format. Any end date up to 60
    // days past today matches, which already includes expired licences. Blank end dates are
    // excluded.
    val licences = data.rows("MedPractitioners").filter { it.get("LicenseEnd").isNotBlank() && (it.get("LicenseEnd") <= addDays(today, 60) || it.get("LicenseEnd") < today) }
    // A missing or blank VerifiedNpi also counts as unverified.
    val pendingVerification = data.rows("MedPractitioners").filter { it.get("VerifiedNpi") != "1" }

    PurchaseHeading("\u0645\u0631\u0643\u0632 \u0627\u0644\u0625\u0634\u0631\u0627\u0641")
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // Tile colours switch to green when the unsigned or critical lists are empty. The
            // claims tile totals the submitted amounts with num instead of counting rows.
            MetricTiles(
                listOf(
                    Triple("\u0645\u0648\u0627\u0639\u064a\u062f \u0627\u0644\u064a\u0648\u0645", formatCount(appointments.size), teal),
                    Triple("\u0627\u0633\u062a\u0634\u0627\u0631\u0627\u062a \u0639\u0646 \u0628\u0639\u062f \u0627\u0644\u064a\u0648\u0645", formatCount(appointments.count { it.get("Kind") in ClinicalCatalog.remoteKinds }), blue),
                    Triple("\u0632\u064a\u0627\u0631\u0627\u062a \u063a\u064a\u0631 \u0645\u0648\u0642\u0651\u0639\u0629", formatCount(unsigned.size), if (unsigned.isEmpty()) green else amber),
                    Triple("\u0648\u0635\u0641\u0627\u062a \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0635\u0631\u0641", formatCount(data.rows("MedPrescriptions").count { it.get("Status") == "active" }), amber),
                    Triple("\u062a\u062d\u0627\u0644\u064a\u0644 \u0642\u064a\u062f \u0627\u0644\u0639\u0645\u0644", formatCount(data.rows("MedLabOrders").count { it.get("Status") in setOf("ordered", "collected", "received", "resulted") }), blue),
                    Triple("\u0646\u062a\u0627\u0626\u062c \u062d\u0631\u062c\u0629 \u0644\u0645 \u062a\u064f\u0628\u0644\u0651\u063a", formatCount(criticalLabs.size + criticalImaging.size), if (criticalLabs.isEmpty() && criticalImaging.isEmpty()) green else red),
                    Triple("\u0645\u0637\u0627\u0644\u0628\u0627\u062a \u0642\u064a\u062f \u0627\u0644\u0631\u062f", num(data.rows("MedClaims").filter { it.get("Status") == "submitted" }.sumOf { it.number("Amount") }), slate),
                    Triple("\u0627\u0644\u0645\u0631\u0636\u0649", formatCount(data.rows("MedPatients").size), teal),
                ),
            )
        }
        // The critical card appears only if at least one lab or imaging result is still open.
        if (criticalLabs.isNotEmpty() || criticalImaging.isNotEmpty()) {
            item {
                PurchaseCard {
                    Text("\u0646\u062a\u0627\u0626\u062c \u062d\u0631\u062c\u0629", color = PurchaseInk, fontWeight = FontWeight.Bold)
                    // For each order, the test name and the patient are found by scanning their
                    // whole tables. A missing match prints an empty name instead of failing.
                    criticalLabs.forEach { order ->
                        val test = data.rows("MedLabTests").find { it.key == order.get("LabTestId") }
                        Text(
                            "${test?.get("Name").orEmpty()} \u2014 ${data.rows("MedPatients").find { it.key == order.get("PatientId") }?.get("Name").orEmpty()}",
                            color = red, fontSize = 13.sp,
                        )
                    }
                    // Imaging lines also show the study's modality in brackets, and use the same
                    // empty-on-missing lookups.
                    criticalImaging.forEach { order ->
                        val study = data.rows("MedImagingStudies").find { it.key == order.get("ImagingStudyId") }
                        Text(
                            "${study?.get("Name").orEmpty()} [${study?.get("Modality").orEmpty()}] \u2014 ${data.rows("MedPatients").find { it.key == order.get("PatientId") }?.get("Name").orEmpty()}",
                            color = red, fontSize = 13.sp,
                        )
                    }
                }
            }
        }
        if (appointments.isNotEmpty()) {
            item {
                // Clicking anywhere on the schedule card asks the caller to open the "Visits"
                // page.
                PurchaseCard(onClick = { onOpenPage("Visits") }) {
                    Text("\u062c\u062f\u0648\u0644 \u0627\u0644\u064a\u0648\u0645", color = PurchaseInk, fontWeight = FontWeight.Bold)
                    // Only the first 12 appointments by time are listed, while the tile above
                    // counts all of them.
                    appointments.take(12).forEach { appointment ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Drops the first 11 characters of StartAt and keeps the next five.
                            // For a date-then-time timestamp, that leaves the hour and minute.
                            Text(appointment.get("StartAt").drop(11).take(5), color = PurchaseInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Icon(kindIcon(appointment.get("Kind")), null, modifier = Modifier.size(16.dp), tint = teal)
                            Text(
                                "${data.patient(appointment)?.get("Name").orEmpty()} \u2014 ${data.practitioner(appointment)?.get("Name").orEmpty()}",
                                color = PurchaseInk, fontSize = 13.sp, modifier = Modifier.weight(1f),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // The status is shown through the catalogue's label table for
                            // appointment states, not as the raw value.
                            Text(appointment.label(ClinicalCatalog.appointmentStates, "Status"), color = PurchaseMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // A practitioner can appear in both lists: once for the licence and once for verification.
        if (licences.isNotEmpty() || pendingVerification.isNotEmpty()) {
            item {
                PurchaseCard(onClick = { onOpenPage("Providers") }) {
                    Text("\u0627\u0644\u062a\u0631\u0627\u062e\u064a\u0635 \u0648\u0627\u0644\u062a\u0648\u062b\u064a\u0642", color = PurchaseInk, fontWeight = FontWeight.Bold)
                    // Every expiring licence is listed, with its end date printed as stored.
                    licences.forEach { practitioner -> Text("${practitioner.get("Name")} \u2014 \u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u064a\u0646\u062a\u0647\u064a ${practitioner.get("LicenseEnd")}", color = amber, fontSize = 13.sp) }
                    // Unverified practitioners are capped at six lines.
                    pendingVerification.take(6).forEach { practitioner -> Text("${practitioner.get("Name")} \u2014 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u062a\u0648\u062b\u064a\u0642", color = PurchaseMuted, fontSize = 13.sp) }
                }
            }
        }
        // The starter prompt appears only when there are no patients and no practitioners. It
        // sends the user to "Providers" first, since the other records depend on a practitioner.
        if (data.rows("MedPatients").isEmpty() && data.rows("MedPractitioners").isEmpty()) {
            item {
                PurchaseCard(onClick = { onOpenPage("Providers") }) {
                    Text(
                        "ابدأ بإضافة طبيب أولاً، ثم سجّل مريضك ودوّن أول زيارة — كل شيء يُولّد تلقائياً: فاتورة، مطالبة، قيد محاسبي.",
                        color = PurchaseInk,
                    )
                }
            }
        }
    }
}
