/*
 * Defines the marketing module's screens and the per-table behaviour that goes with them. A page
 * key picks a title and a set of table tabs that are handed to the shared record page. Beside it
 * sit per-table functions for filter options, sort order, pre-save stamping, summary tiles, card
 * rendering, the SWOT grid and linked follow-up actions. Every one of them branches on the
 * record's table name, so the table strings in Pages must match those branches. Derived figures
 * such as lead scores, CTR and objective progress are recomputed from RecordData on each call
 * rather than stored. prepareForSave writes the closing, completion and update stamps into the
 * record.
 */
package com.pelbevex.erp.feature.marketing

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.MarketingCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.dueActivities
import com.pelbevex.erp.data.model.pipelineValue
import com.pelbevex.erp.data.model.weightedPipeline
import com.pelbevex.erp.data.model.winRate
import com.pelbevex.erp.data.model.objectiveActual
import com.pelbevex.erp.data.model.campaignResults
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.RecordBadge
import com.pelbevex.erp.feature.records.RecordModulePage
import com.pelbevex.erp.feature.records.RecordPalette
import com.pelbevex.erp.feature.records.RecordTab
import com.pelbevex.erp.feature.records.normalizedNumbers
import com.pelbevex.erp.feature.records.num
import com.pelbevex.erp.ui.theme.toned

/**
 * Maps each page key accepted by MarketingScreen to its title and tabs; the first argument of each
 * RecordTab is the table name that the per-table branches in this file switch on.
 */
private val Pages = mapOf(
	"Crm" to MarketingPage(
		"إدارة علاقات العملاء CRM",
		listOf(
			RecordTab("MktDeals", "الصفقات", Icons.Default.Handshake),
			RecordTab("MktLeads", "العملاء المحتملون", Icons.Default.PersonSearch),
			RecordTab("MktActivities", "الأنشطة", Icons.Default.EventNote)
		)
	),
	"Digital" to MarketingPage(
		"التسويق الرقمي والحملات",
		listOf(
			RecordTab("MktCampaigns", "الحملات", Icons.Default.Campaign),
			RecordTab("MktContent", "تقويم المحتوى", Icons.Default.CalendarMonth)
		)
	),
	"Mix" to MarketingPage(
		"المزيج التسويقي",
		listOf(RecordTab("MktMixPlans", "خطط المزيج", Icons.Default.Tune))
	),
	"Strategy" to MarketingPage(
		"الاستراتيجيات وخطط التسويق",
		listOf(
			RecordTab("MktSwot", "SWOT", Icons.Default.GridView),
			RecordTab("MktPersonas", "الشخصيات", Icons.Default.Face),
			RecordTab("MktCompetitors", "المنافسون", Icons.Default.Groups),
			RecordTab("MktObjectives", "الأهداف", Icons.Default.Flag)
		)
	)
)

@Composable
fun MarketingScreen(graph: AppGraph, user: AuthUser?, page: String, onBack: () -> Unit) {
	// Unknown page keys fall back to the Crm page; getValue cannot throw here because "Crm" is a
	// key of Pages.
	val spec = Pages[page] ?: Pages.getValue("Crm")
	// Either permission grants management, so a user holding only the sales-invoice permission can
	// also manage marketing records.
	val canManage = user.hasPermission("CanManageMarketing") || user.hasPermission("CanCreateSalesInvoice")
	RecordModulePage(graph, user, spec.title, spec.tabs, MarketingModule, canManage, onBack)
}

/* منزلقة حالة/نوع حسب الجدول */
fun marketingFilter(table: String): Pair<String, List<Pair<String, String>>>? = when (table) {
	"MktCampaigns" -> "Status" to MarketingCatalog.campaignStatuses
	"MktContent" -> "Status" to MarketingCatalog.contentStatuses
	"MktDeals" -> "Stage" to MarketingCatalog.stages
	"MktLeads" -> "Status" to MarketingCatalog.leadStatuses
	"MktSwot" -> "Quadrant" to MarketingCatalog.swotQuadrants
	"MktObjectives" -> "Direction" to MarketingCatalog.growthDirections
	"MktActivities" -> "Done" to listOf("0" to "معلّقة", "1" to "منجزة")
	else -> null
}

/* ألوان حالة السجل */
private fun statusColor(table: String, value: String) = when (table to value) {
	"MktDeals" to "won", "MktLeads" to "converted", "MktLeads" to "qualified",
	"MktCampaigns" to "active", "MktContent" to "published" -> green
	"MktDeals" to "lost", "MktLeads" to "unqualified", "MktCampaigns" to "paused" -> red
	"MktDeals" to "negotiation", "MktDeals" to "proposal", "MktContent" to "scheduled",
	"MktLeads" to "contacted" -> blue
	"MktCampaigns" to "completed" -> slate
	else -> amber
}

/**
 * Getters rather than stored values, so each use reads RecordPalette afresh.
 */
private val red get() = RecordPalette.red
private val amber get() = RecordPalette.amber
private val blue get() = RecordPalette.blue
private val slate get() = RecordPalette.slate
/**
 * green is public while its siblings are private, so code outside this file can use it.
 */
val green get() = RecordPalette.green
/**
 * pink is internal and goes through toned again on every access.
 */
internal val pink get() = toned(0xFFC2417A)

/* ترتيب قوائم كل جدول حسب طبيعته العملية */
fun sortRows(table: String, rows: List<SyncedRecord>) = when (table) {
	"MktSwot" -> rows.sortedWith(compareBy<SyncedRecord> { it["Quadrant"] }.thenByDescending { it.int("Impact") })
	"MktCampaigns" -> rows.sortedWith(
		compareBy<SyncedRecord> { it["Status"] != "active" }.thenByDescending { it["StartDate"] }
	)
	"MktContent" -> rows.sortedBy { it["PublishOn"].ifBlank { "9999" } }
	"MktObjectives" -> rows.sortedBy { it["EndDate"].ifBlank { "9999" } }
	"MktDeals" -> rows.sortedWith(
		compareBy<SyncedRecord> { deal -> MarketingCatalog.stages.indexOfFirst { it.first == deal["Stage"] } }
			.thenByDescending { it.number("Value") }
	)
	"MktLeads" -> rows.sortedByDescending { it["CreatedAt"] }
	"MktPersonas" -> rows.sortedBy { it.int("Priority") }
	"MktCompetitors" -> rows.sortedByDescending { it.number("Share") }
	"MktActivities" -> rows.sortedWith(compareBy<SyncedRecord> { it.bool("Done") }.thenBy { it["DueAt"].ifBlank { "9999" } })
	else -> rows.sortedBy { it.title }
}

/* تنسيب آلي قبل الحفظ: طوابع الإغلاق/الإنجاز/آخر تحديث */
fun prepareForSave(record: SyncedRecord, data: RecordData): SyncedRecord {
	// rec is reassigned with the result of each with call so later checks see earlier changes, and
	// every stamp in one save shares the single now value.
	var rec = record
	val now = SyncedRecord.nowStamp()
	when (rec.table) {
		"MktDeals" -> {
			// A deal counts as closed only in won or lost: an existing ClosedAt is kept, a blank
			// one gets now, and moving back to an open stage clears it. Won and lost also force
			// Probability, so a deal at 60 that is marked won saves with 100.
			val closed = rec["Stage"] == "won" || rec["Stage"] == "lost"
			rec = rec.with("ClosedAt", if (closed) rec["ClosedAt"].ifBlank { now } else "")
			if (rec["Stage"] == "won") rec = rec.with("Probability", "100")
			if (rec["Stage"] == "lost") rec = rec.with("Probability", "0")
		}
		"MktActivities" -> {
			// DoneAt follows the same pattern as ClosedAt: it is kept when already set, stamped
			// now when Done is on and it is blank, and cleared when Done is off.
			rec = rec.with("DoneAt", if (rec.bool("Done")) rec["DoneAt"].ifBlank { now } else "")
			// RefName is recomputed from the current title of the linked lead or deal on every
			// save, so it becomes blank when the link type is unknown or the referenced row is not
			// found.
			val linked = when (rec["RefType"]) {
				"lead" -> data.find("MktLeads", rec["refKey"])?.title
				"deal" -> data.find("MktDeals", rec["refKey"])?.title
				else -> null
			}
			rec = rec.with("RefName", linked ?: "")
			// A blank RefType also drops refKey, so no key stays behind without a type.
			if (rec["RefType"].isBlank()) rec = rec.with("refKey", "")
		}
	}
	// تحديث طابع آخر تطوّر على السجلات القابلة للمتابعة
	if (rec.table in setOf("MktLeads", "MktDeals", "MktCampaigns", "MktMixPlans")) {
		// Refreshed on every save of these four tables, even when no other field changed.
		rec = rec.with("UpdatedAt", now)
	}
	// normalizedNumbers runs last so it sees every field set above.
	return rec.normalizedNumbers()
}

/* تقييم العميل المحتمل 0-100 (إرشادي): بيانات التواصل + القيمة + التفاعل */
private fun leadScore(lead: SyncedRecord, data: RecordData): Int {
	// The score adds contact fields (up to 30), source (4–20), estimated value (0–20), status
	// (0–20) and recent activity (0–10), which together reach exactly 100. Example: phone and
	// email, referral source, value 30000, status contacted and an activity three days ago give
	// 10+8+20+14+10+10 = 72, which the card shows green.
	var score = 0
	if (lead["Phone"].isNotBlank()) score += 10
	if (lead["Email"].isNotBlank()) score += 8
	if (lead["Company"].isNotBlank()) score += 7
	if (lead["JobTitle"].isNotBlank()) score += 5
	// جودة المصدر
	score += when (lead["Source"]) {
		"referral" -> 20; "direct" -> 15; "whatsapp" -> 10; "events" -> 14
		"website" -> 12; "search" -> 12; "seo" -> 10; "email" -> 10
		"social" -> 7; "affiliate" -> 7; "influencer" -> 6; "content" -> 8
		else -> 4
	}
	// القيمة التقديرية
	val value = lead.number("EstimatedValue")
	// Thresholds are checked top-down, so 100000 and above gets 20 and 25000–99999 gets 14; zero
	// or negative values add nothing.
	score += when {
		value >= 100000 -> 20; value >= 25000 -> 14
		value >= 5000 -> 8; value > 0 -> 4; else -> 0
	}
	// مرحلة النضج
	score += when (lead["Status"]) {
		"qualified" -> 20; "converted" -> 20; "contacted" -> 10; else -> 0
	}
	// حداثة التفاعل: النشاط الأخير على هذا العميل
	val lastActivity = data.rows("MktActivities")
		.filter { it["RefType"] == "lead" && it["refKey"] == lead.key }
		.mapNotNull { activity ->
			val stamp = if (activity.bool("Done")) activity["DoneAt"] else activity["CreatedAt"]
			// Only the first ten characters are parsed as an ISO date. Activities with blank or
			// malformed stamps are dropped by runCatching instead of failing the score. Done
			// activities use DoneAt and open ones use CreatedAt.
			runCatching { java.time.LocalDate.parse(stamp.take(10)) }.getOrNull()
		}
		.maxOrNull()
	if (lastActivity != null) {
		// Days run from the latest activity to today, so a future stamp gives a negative count and
		// still lands in the 10-point band.
		val days = java.time.temporal.ChronoUnit.DAYS.between(lastActivity, java.time.LocalDate.now())
		score += when { days <= 7 -> 10; days <= 30 -> 5; else -> 0 }
	}
	// Unqualified leads are capped at 15 whatever else they earned, so their badge is always slate
	// (below 35).
	if (lead["Status"] == "unqualified") score = minOf(score, 15)
	return score.coerceIn(0, 100)
}

/* بطاقات الملخّص العلوية حسب الشاشة */
fun marketingTiles(table: String, data: RecordData): List<Triple<String, String, Color>> = when (table) {
	"MktCampaigns", "MktContent" -> {
		// Both the campaign and content tabs show campaign totals.
		val campaigns = data.rows("MktCampaigns")
		val spend = campaigns.sumOf { it.number("Spend") }
		// Leads are summed from the first element of campaignResults for each campaign, the same
		// triple MarketingCard destructures as leads, won and revenue.
		val leads = campaigns.sumOf { data.campaignResults(it.key).first }
		// Cost per lead divides total spend by total leads and shows a dash when there are none,
		// avoiding division by zero; spend 1500 over 6 leads shows 250.00.
		listOf(
			Triple("حملات نشطة", campaigns.count { it["Status"] == "active" }.toString(), green),
			Triple("المصروف / الميزانية", "${num(spend)} / ${num(campaigns.sumOf { it.number("Budget") })}", blue),
			Triple("عملاء من الحملات", leads.toString(), pink),
			Triple("تكلفة العميل", if (leads == 0) "—" else num(spend / leads, 2), amber)
		)
	}
	"MktDeals", "MktLeads", "MktActivities" -> listOf(
		Triple("المسار المفتوح", num(data.pipelineValue), blue),
		Triple("المرجّح بالاحتمال", num(data.weightedPipeline), pink),
		Triple("نسبة الفوز", "${num(data.winRate)}%", green),
		Triple("متابعات مستحقة", data.dueActivities.size.toString(), if (data.dueActivities.isEmpty()) slate else red)
	)
	"MktMixPlans" -> {
		val plans = data.rows("MktMixPlans")
		// Averages every score of every plan together. Each plan always contributes seven values,
		// with blanks counting as 0, so a single plan with Scores "5,5" averages 10/7 ≈ 1.4. No
		// plans gives 0.0.
		val average = plans.flatMap { scores(it) }.let { if (it.isEmpty()) 0.0 else it.average() }
		listOf(
			Triple("الخطط", plans.size.toString(), pink),
			Triple("متوسط التقييم", "${num(average, 1)} / 5", green)
		)
	}
	else -> { // SWOT / أهداف
		val objectives = data.rows("MktObjectives")
		// An objective counts as achieved only when objectiveActual yields a value, the target is
		// positive and the actual reaches it. Target 100 with actual 120 counts; a zero target
		// never does.
		val achieved = objectives.count { o ->
			val actual = data.objectiveActual(o)
			actual != null && actual >= o.number("Target") && o.number("Target") > 0
		}
		listOf(
			Triple("بنود SWOT", data.rows("MktSwot").size.toString(), pink),
			Triple("المنافسون", data.rows("MktCompetitors").size.toString(), blue),
			Triple("أهداف محققة", "$achieved / ${objectives.size}", green)
		)
	}
}

/**
 * Parses the comma-separated Scores field into exactly seven values in 0–5. Non-numbers become 0,
 * out-of-range numbers are clamped, missing positions are padded with 0 and extras are dropped, so
 * "4, x,6" becomes [4, 0, 5, 0, 0, 0, 0].
 */
private fun scores(plan: SyncedRecord) =
	plan["Scores"].split(',').map { it.trim().toIntOrNull()?.coerceIn(0, 5) ?: 0 }.let { parts ->
		List(7) { index -> parts.getOrElse(index) { 0 } }
	}

/* بطاقة السجل */
@Composable
fun MarketingCard(record: SyncedRecord, data: RecordData, actions: RecordActions) {
	// Read during composition so the dial button's click handler can launch an intent with it.
	val context = LocalContext.current
	ElevatedCard(
		Modifier.fillMaxWidth().clickable { actions.open(record) },
		shape = RoundedCornerShape(16.dp),
		elevation = CardDefaults.elevatedCardElevation(0.dp)
	) {
		Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
			Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
				if (record.table == "MktActivities") {
					// Activities get an inline done toggle; without manage rights onCheckedChange
					// is null, which leaves the checkbox visible but not clickable. Toggling
					// writes Done as "1" or "0", the values marketingFilter lists, and blanks
					// DoneAt, which prepareForSave stamps with the current time whenever Done is
					// on.
					Checkbox(
						record.bool("Done"),
						onCheckedChange = if (actions.canManage) {
							{ checked -> actions.quickSave(record.with("Done", if (checked) "1" else "0").with("DoneAt", "")) }
						} else null
					)
				}
				Text(
					record.title.ifBlank { "بدون عنوان" }, Modifier.weight(1f),
					fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2
				)
				// Objectives and mix plans have no branch here and show no badge. Status-based
				// badges share statusColor, where unlisted values fall back to amber.
				when (record.table) {
					"MktSwot" -> RecordBadge(
						MarketingCatalog.text(MarketingCatalog.swotQuadrants, record["Quadrant"]),
						swotColor(record["Quadrant"])
					)
					"MktCampaigns" -> RecordBadge(
						MarketingCatalog.text(MarketingCatalog.campaignStatuses, record["Status"]),
						statusColor(record.table, record["Status"])
					)
					"MktContent" -> RecordBadge(
						MarketingCatalog.text(MarketingCatalog.contentStatuses, record["Status"]),
						statusColor(record.table, record["Status"])
					)
					"MktDeals" -> RecordBadge(
						MarketingCatalog.text(MarketingCatalog.stages, record["Stage"]),
						statusColor(record.table, record["Stage"])
					)
					"MktLeads" -> RecordBadge(
						MarketingCatalog.text(MarketingCatalog.leadStatuses, record["Status"]),
						statusColor(record.table, record["Status"])
					)
					"MktPersonas" -> RecordBadge("أولوية " + MarketingCatalog.text(MarketingCatalog.priority, record["Priority"]), pink)
					"MktCompetitors" -> RecordBadge(
						MarketingCatalog.text(MarketingCatalog.priceLevels, record["PriceLevel"]), amber
					)
					"MktActivities" -> RecordBadge(
						MarketingCatalog.text(MarketingCatalog.activityKinds, record["Kind"]), blue
					)
				}
			}
			// Builds the secondary line from per-table fields; blank parts are removed before
			// joining, so a campaign with no dates shows just its code and channel.
			val line1 = when (record.table) {
				"MktSwot" -> listOf("الأثر ${record.int("Impact")} / 5")
				"MktCampaigns" -> listOf(
					record.code,
					MarketingCatalog.text(MarketingCatalog.channels, record["Channel"]),
					listOf(record["StartDate"], record["EndDate"]).filter { it.isNotBlank() }.joinToString(" ← ")
				)
				"MktContent" -> listOf(
					record["PublishOn"].take(10),
					MarketingCatalog.text(MarketingCatalog.channels, record["Channel"]),
					MarketingCatalog.text(MarketingCatalog.contentFormats, record["Format"])
				)
				"MktDeals" -> listOf(
					record["Account"], record.code,
					record["ExpectedClose"].take(10).takeIf { it.isNotBlank() }?.let { "الإغلاق $it" }.orEmpty()
				)
				"MktLeads" -> listOf(
					record.code,
					MarketingCatalog.text(MarketingCatalog.channels, record["Source"]),
					record["City"], record["Owner"]
				)
				"MktObjectives" -> listOf(
					MarketingCatalog.text(MarketingCatalog.metrics, record["Metric"]),
					MarketingCatalog.text(MarketingCatalog.growthDirections, record["Direction"]),
					listOf(record["StartDate"], record["EndDate"]).filter { it.isNotBlank() }.joinToString(" ← ")
				)
				"MktActivities" -> listOf(
					record["DueAt"].take(16),
					record["RefName"].ifBlank { linkedTitle(record, data) },
					record["Owner"]
				)
				"MktPersonas" -> listOf(record["Segment"], record["Channels"])
				"MktCompetitors" -> listOf("الحصة ${num(record.number("Share"), 1)}%", record["Channels"])
				"MktMixPlans" -> listOf(record["Target"])
				else -> emptyList()
			}
			// The whole line is omitted when every part is blank.
			line1.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { parts ->
				Text(parts.joinToString(" • "), color = slate, overflow = TextOverflow.Ellipsis, maxLines = 2,
					style = MaterialTheme.typography.bodySmall)
			}

			/* شرائط وأرقام مشتقة حسب الشاشة */
			when (record.table) {
				"MktCampaigns" -> {
					// campaignResults yields the leads, won deals and revenue tied to this
					// campaign's key.
					val (leads, won, revenue) = data.campaignResults(record.key)
					val budget = record.number("Budget")
					val spend = record.number("Spend")
					// CTR is clicks as a percentage of impressions, or 0 when there are none; 30
					// clicks over 1200 impressions shows 2.50%.
					val ctr = if (record.number("Impressions") > 0)
						record.number("Clicks") * 100 / record.number("Impressions") else 0.0
					// The budget bar appears only with a positive budget. Its fraction is clamped
					// to 1, so overspend shows through the red colour rather than the bar length.
					if (budget > 0) LinearProgressIndicator(
						{ (spend / budget).toFloat().coerceIn(0f, 1f) },
						Modifier.fillMaxWidth().height(6.dp),
						color = if (spend > budget) red else pink, trackColor = pink.copy(alpha = 0.12f)
					)
					Text(
						"المصروف ${num(spend)} من ${num(budget)} • CTR ${num(ctr, 2)}% • $leads عميل محتمل • $won مكسوبة (${num(revenue)})",
						style = MaterialTheme.typography.bodySmall
					)
				}
				"MktObjectives" -> {
					val actual = data.objectiveActual(record)
					val target = record.number("Target")
					// A null actual means there is no measured value, so only the target is shown.
					if (actual == null) Text(
						"المستهدف ${num(target)}", color = slate, style = MaterialTheme.typography.bodySmall
					) else {
						// A zero or negative target gives ratio 0 instead of dividing by zero. The
						// bar is clamped to full but the text shows the unclamped percentage, so
						// 150 of 100 reads 150% beside a full green bar.
						val ratio = if (target > 0) (actual / target).toFloat() else 0f
						LinearProgressIndicator(
							{ ratio.coerceIn(0f, 1f) }, Modifier.fillMaxWidth().height(6.dp),
							color = if (ratio >= 1) green else pink, trackColor = pink.copy(alpha = 0.12f)
						)
						// Conversion metrics show one decimal and others none.
						Text(
							"المحقق ${num(actual, if (record["Metric"] == "conversion") 1 else 0)} من ${num(target)} (${num(ratio * 100.0)}%)",
							style = MaterialTheme.typography.bodySmall
						)
					}
				}
				"MktDeals" -> Row(verticalAlignment = Alignment.CenterVertically) {
					Text(num(record.number("Value")), color = blue, fontWeight = FontWeight.Bold)
					Spacer(Modifier.width(10.dp))
					// Probability is read as an integer percentage and divided by 100 for the bar,
					// so 60 fills 0.6 of it.
					LinearProgressIndicator(
						{ record.int("Probability") / 100f }, Modifier.weight(1f).height(6.dp),
						color = pink, trackColor = pink.copy(alpha = 0.12f)
					)
					Spacer(Modifier.width(8.dp))
					Text("${record.int("Probability")}%", color = slate, style = MaterialTheme.typography.labelMedium)
				}
				"MktLeads" -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
					// Recomputed on every composition from all activities in data.
					val score = leadScore(record, data)
					// Badge bands: 60 and above is green, 35–59 amber, below 35 slate.
					RecordBadge("التقييم $score", if (score >= 60) green else if (score >= 35) amber else slate)
					if (record.number("EstimatedValue") > 0)
						Text(num(record.number("EstimatedValue")), color = blue, fontWeight = FontWeight.SemiBold)
					Spacer(Modifier.weight(1f))
					// Only opens the dialer with the number prefilled. runCatching swallows
					// failures such as no app handling ACTION_DIAL.
					if (record["Phone"].isNotBlank()) IconButton(
						onClick = {
							runCatching {
								context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${record["Phone"]}")))
							}
						}, modifier = Modifier.size(36.dp)
					) { Icon(Icons.Default.Call, "اتصال") }
				}
				"MktMixPlans" -> Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) {
					// Draws one column per mix score, seven in all. Each bar's height is the score
					// over 5 of a 36dp box, so 0 leaves it empty and 5 fills it.
					scores(record).forEachIndexed { index, score ->
						Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
							Box(
								Modifier.fillMaxWidth().height(36.dp).background(
									pink.copy(alpha = 0.08f), RoundedCornerShape(6.dp)
								),
								contentAlignment = Alignment.BottomCenter
							) {
								Box(
									Modifier.fillMaxWidth().fillMaxHeight(score / 5f).background(
										pink.copy(alpha = 0.55f), RoundedCornerShape(6.dp)
									)
								)
							}
							// Labels are looked up by the same index, so MarketingCatalog.mixPs
							// must hold at least seven entries.
							Text(MarketingCatalog.mixPs[index].second, fontSize = 9.sp, overflow = TextOverflow.Clip,
								maxLines = 1, style = MaterialTheme.typography.labelSmall)
						}
					}
				}
				else -> {}
			}
		}
	}
}

/**
 * Looks up the linked lead or deal title live, for cards whose stored RefName is blank. Unknown
 * types or missing rows give an empty string.
 */
private fun linkedTitle(record: SyncedRecord, data: RecordData): String = when (record["RefType"]) {
	"lead" -> data.find("MktLeads", record["refKey"])?.title.orEmpty()
	"deal" -> data.find("MktDeals", record["refKey"])?.title.orEmpty()
	else -> ""
}

/**
 * Quadrant keys s, w and o map to green, red and blue; any other key falls to amber.
 */
private fun swotColor(q: String) = when (q) {
	"s" -> green
	"w" -> red
	"o" -> blue
	else -> amber
}

/* شبكة SWOT الأربعية للقراءة + البنود مرتبة بالأثر */
@Composable
fun SwotGrid(data: RecordData, onOpen: (SyncedRecord) -> Unit) {
	// Lays out quadrants two per row in catalog order; with an odd count the last row holds a
	// single cell.
	Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
		MarketingCatalog.swotQuadrants.chunked(2).forEach { pair ->
			Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), Arrangement.spacedBy(8.dp), Alignment.Top) {
				// Each cell filters and sorts the SWOT rows itself, highest impact first.
				pair.forEach { (key, label) ->
					val color = swotColor(key)
					val items = data.rows("MktSwot").filter { it["Quadrant"] == key }
						.sortedByDescending { it.int("Impact") }
					// fillMaxHeight inside a row sized by IntrinsicSize.Min makes both cells in a
					// row as tall as the taller one.
					Surface(
						Modifier.weight(1f).fillMaxHeight(), shape = RoundedCornerShape(14.dp),
						color = color.copy(alpha = 0.07f)
					) {
						Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
							Text("$label (${items.size})", color = color, fontWeight = FontWeight.Bold)
							if (items.isEmpty()) Text("لا بنود بعد", color = slate, style = MaterialTheme.typography.bodySmall)
							// Each item row opens its record through onOpen.
							items.forEach { item ->
								Row(Modifier.fillMaxWidth().clickable { onOpen(item) }, Arrangement.Start, Alignment.Top) {
									Box(Modifier.padding(top = 6.dp).size(6.dp).background(color, CircleShape))
									Spacer(Modifier.width(6.dp))
									Text(item["Text"], Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
									Text(item.int("Impact").toString(), color = color, style = MaterialTheme.typography.labelSmall)
								}
							}
						}
					}
				}
			}
		}
	}
}

/* إجراءات مرتبطة: متابعة جديدة وتحويل العميل لصفقة */
@Composable
fun LinkedActions(record: SyncedRecord, data: RecordData, onSpawn: (SyncedRecord) -> Unit) {
	// Only leads and deals have follow-ups or conversion; other tables render nothing.
	val relevant = record.table == "MktLeads" || record.table == "MktDeals"
	if (!relevant) return
	val refType = if (record.table == "MktLeads") "lead" else "deal"
	// Follow-ups match on RefType and refKey, the same pair prepareForSave uses to fill RefName.
	val followups = data.rows("MktActivities").filter { it["RefType"] == refType && it["refKey"] == record.key }
	HorizontalDivider()
	Text("المتابعات (${followups.size})", fontWeight = FontWeight.SemiBold)
	// DueAt is compared as text, which orders stamps in the date-then-time form written below
	// chronologically.
	followups.sortedBy { it["DueAt"] }.forEach { activity ->
		Text(
			(if (activity.bool("Done")) "✓" else "○") + " " +
				MarketingCatalog.text(MarketingCatalog.activityKinds, activity["Kind"]) + ": " +
				activity["Subject"] + " " + activity["DueAt"].take(16),
			style = MaterialTheme.typography.bodySmall
		)
	}
	FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
		// The new activity is passed to onSpawn already linked to this record and due tomorrow at
		// 10:00 by the device's local date.
		OutlinedButton(onClick = {
			onSpawn(
				SyncedRecord.create("MktActivities")
					.with("RefType", refType).with("refKey", record.key).with("RefName", record.title)
					.with("Subject", "متابعة: ${record.title}")
					.with("DueAt", java.time.LocalDate.now().plusDays(1).toString() + " 10:00:00")
			)
		}) { Icon(Icons.Default.Add, null); Text(" متابعة جديدة") }
		if (record.table == "MktLeads") {
			// Hidden once any deal carries this lead's key in leadKey, so a lead cannot be
			// converted twice from here. The deal takes its title from Interest or the lead title,
			// its account from Company or Name, and its value from EstimatedValue or "0", and it
			// keeps campaignKey and Source.
			if (data.rows("MktDeals").none { it["leadKey"] == record.key }) OutlinedButton(onClick = {
				val deal = SyncedRecord.create("MktDeals")
					.with("Title", record["Interest"].ifBlank { record.title })
					.with("Account", record["Company"].ifBlank { record["Name"] })
					.with("Contact", record["Name"]).with("leadKey", record.key)
					.with("campaignKey", record["campaignKey"]).with("Source", record["Source"])
				onSpawn(deal.with("Value", record["EstimatedValue"].ifBlank { "0" }).with("Owner", record["Owner"]))
			}) { Icon(Icons.Default.Handshake, null); Text(" تحويل لصفقة") }
		}
	}
}
