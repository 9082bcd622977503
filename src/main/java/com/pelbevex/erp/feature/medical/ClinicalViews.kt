/*
 * Builds the dashboard metric tiles for the clinical tables and decides whether a consent is
 * currently valid. `clinicalTiles` branches on the table name, reads that table's rows from
 * `RecordData`, and counts or sums fields by status, flag or date prefix. Each result becomes a
 * label, a formatted value and a tone colour. Expiry and follow-up counts use `daysTo`, which
 * measures from today, so the same data can give different tiles on different days. A table name
 * with no branch gets an empty list.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.ui.graphics.Color
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.RecordPalette
import com.pelbevex.erp.feature.records.num
import com.pelbevex.erp.ui.theme.toned
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Each tile tone comes from one of these getters, so a palette change applies to every table at
 * once.
 */
private fun getTeal() = toned(0xFF0E7490)
private fun getGreen() = RecordPalette.green
private fun getRed() = RecordPalette.red
private fun getAmber() = RecordPalette.amber
private fun getBlue() = RecordPalette.blue
private fun getSlate() = RecordPalette.slate

// ---------------------------------------------------------------------------
// Small helpers
// ---------------------------------------------------------------------------

private fun SyncedRecord.label(options: List<Pair<String, String>>, field: String) =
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
                Triple("المنشآت", formatCount(rows.size), getTeal()),
                Triple("الأسرّة", formatCount(beds), getSlate()),
                Triple("تراخيص تنتهي خلال 60 يومًا", formatCount(licExpiring), getAmber()),
                Triple("موقوفة أو مغلقة", formatCount(suspended), getRed()),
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
                Triple("بانتظار العينة", formatCount(awaiting), getAmber()),
                Triple("قيد التحليل", formatCount(inLab), getBlue()),
                Triple("بانتظار الاعتماد", formatCount(toApprove), getTeal()),
                Triple("حرجة لم تُبلّغ", formatCount(critUnnotified), getRed()),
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
                Triple("مواعيد اليوم", formatCount(todayRows.size), getTeal()),
                Triple("عن بعد اليوم", formatCount(remoteToday), getBlue()),
                Triple("نسبة عدم الحضور (الشهر)",
                    if (month.isEmpty()) "—" else "${num(noShows * 100.0 / month.size)}%",
                    if (noShows > 0) getAmber() else getGreen()),
                Triple("رسوم غير مدفوعة", num(fees), getRed()),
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
                Triple("قيد الرد", num(awaiting), getAmber()),
                Triple("مقبول غير محصّل", num(approvedUnpaid), getBlue()),
                Triple("نسبة الرفض", rejectRate, getRed()),
                Triple("محصّل", num(paid), getGreen()),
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
                Triple("منشورة", formatCount(published), getGreen()),
                Triple("قيد المراجعة", formatCount(inReview), getAmber()),
                Triple("أسئلة بلا إجابة", formatCount(unanswered), getBlue()),
                Triple("ساعات التعليم المستمر", num(cmeHours, 1), getSlate()),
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
                Triple("نشطون", formatCount(active), getGreen()),
                Triple("بانتظار التوثيق", formatCount(unverified), getAmber()),
                Triple("تراخيص تنتهي خلال 60 يومًا", formatCount(licExpiring), getRed()),
                Triple("استشارات عن بعد", formatCount(remoteActive), getTeal()),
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
                Triple("سارية", formatCount(valid), getGreen()),
                Triple("غير موقّعة", formatCount(missingSignature), getAmber()),
                Triple("مسحوبة", formatCount(revoked), getRed()),
                Triple("تنتهي خلال 30 يومًا", formatCount(expiring), getAmber()),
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
                Triple("بانتظار الصرف", formatCount(awaitingDispense), getAmber()),
                Triple("صُرفت اليوم", formatCount(dispensedToday), getGreen()),
                Triple("بإقرار تنبيه", formatCount(overrides), getRed()),
                Triple("قيمة المصروف (الشهر)", num(monthValue), getSlate()),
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
                Triple("المستندات", formatCount(rows.size), getTeal()),
                Triple("هذا الشهر", formatCount(thisMonth), getBlue()),
                Triple("بلا ملفات", formatCount(noFiles), getAmber()),
                Triple("بلا شرح للمريض", formatCount(noExplanation), getSlate()),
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
                Triple("زيارات اليوم", formatCount(todayCount), getTeal()),
                Triple("مسودات غير موقّعة", formatCount(openDraft), getAmber()),
                Triple("علامات حيوية حرجة", formatCount(criticalVitals), getRed()),
                Triple("متابعات هذا الأسبوع", formatCount(followUpsWeek), getBlue()),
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
