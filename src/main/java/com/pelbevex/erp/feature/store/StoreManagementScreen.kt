/*
 * Shared helpers for the store screens: they turn timestamps into display text, normalise phone
 * numbers, and launch WhatsApp, dialer and map intents. They also provide a composable loader
 * whose rows, loading flag and error drive the placeholder, error and empty cards below. Every
 * intent launch is wrapped in runCatching, so a device with no app to handle it simply does
 * nothing.
 */
package com.pelbevex.erp.feature.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentReturn
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.StarRate
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenu
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingTextField
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.common.AppCard
import com.pelbevex.erp.feature.common.ErpPrimaryButton
import com.pelbevex.erp.feature.common.ErpSearchField
import com.pelbevex.erp.feature.common.ErpSelectRow
import com.pelbevex.erp.feature.common.ErpSheet
import com.pelbevex.erp.feature.hr.HrChoice
import com.pelbevex.erp.feature.hr.HrDeleteButton
import com.pelbevex.erp.feature.hr.HrError
import com.pelbevex.erp.feature.hr.HrFigure
import com.pelbevex.erp.feature.hr.HrList
import com.pelbevex.erp.feature.hr.HrListHeader
import com.pelbevex.erp.feature.hr.HrRow
import com.pelbevex.erp.feature.hr.HrSectionTitle
import com.pelbevex.erp.feature.hr.HrTextField
import com.pelbevex.erp.feature.hr.HrTimeField
import com.pelbevex.erp.feature.hr.hrChipKey
import com.pelbevex.erp.feature.hr.hrChipLabel
import com.pelbevex.erp.feature.hr.hrChipMatches
import com.pelbevex.erp.feature.hr.hrChips
import com.pelbevex.erp.feature.hr.hrInt
import com.pelbevex.erp.feature.hr.hrNum
import com.pelbevex.erp.feature.purchases.PurchaseAction
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseDateField
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.PurchaseStatusPill
import com.pelbevex.erp.feature.purchases.PurchaseTopBar
import com.pelbevex.erp.feature.purchases.getPurchaseMuted
import com.pelbevex.erp.feature.purchases.getPurchasePage
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import com.pelbevex.erp.feature.purchases.purchaseBlue
import com.pelbevex.erp.feature.purchases.purchaseBorder
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.purchaseSurface
import java.math.BigDecimal
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal fun enc(v: String) = URLEncoder.encode(v, StandardCharsets.UTF_8.name())
internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
/**
 * isNull also returns true for a missing key, so both a JSON null and an absent field give an
 * empty string.
 */
internal fun JSONObject.str(name: String) = if (isNull(name)) "" else optString(name)
@JvmName("strOf")
private fun str(o: JSONObject, name: String): String = o.str(name)
@JvmName("objectsOf")
private fun objects(array: JSONArray): List<JSONObject> = array.objects()

internal fun parseWhen(value: String): OffsetDateTime? =
    runCatching { OffsetDateTime.parse(value) }.getOrNull()

internal fun storeWhen(value: String): String {
    // A value that doesn't parse is shown as its first 16 characters. A parsed value is compared
    // by calendar date in the device zone, so 0 days gets the today label and 1 gets yesterday.
    // Any other count, including a negative one for a future date, uses the full date pattern.
    val date = parseWhen(value)?.atZoneSameInstant(ZoneId.systemDefault()) ?: return value.take(16)
    val days = ChronoUnit.DAYS.between(date.toLocalDate(), LocalDate.now())
    val time = date.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US))
    return when (days) {
        0L -> "اليوم $time"
        1L -> "أمس $time"
        else -> date.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.US))
    }
}

private fun localDate(value: String): LocalDate? =
    parseWhen(value)?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()

// Normalises local numbers (05xxxxxxxx / 5xxxxxxxx) to the 966 international form.
private fun whatsAppDigits(phone: String): String {
    var clean = phone.filter(Char::isDigit)
    // An international 00 prefix is dropped, so "00966…" becomes "966…".
    if (clean.startsWith("00")) clean = clean.drop(2)
    return when {
        // For example, "0501234567" drops its leading 0 and becomes "966501234567".
        clean.length == 10 && clean.startsWith("05") -> "966" + clean.drop(1)
        clean.length == 9 && clean.startsWith("5") -> "966$clean"
        else -> clean
    }
}

internal fun openWhatsApp(context: Context, phone: String, text: String = "") {
    val number = whatsAppDigits(phone)
    // A result shorter than 8 digits is ignored without any feedback.
    if (number.length < 8) return
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number?text=${Uri.encode(text)}")))
    }
}

private fun dial(context: Context, phone: String) {
    if (phone.isBlank()) return
    runCatching {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.trim()}")))
    }
}

private fun openMap(context: Context, lat: Double, lng: Double, label: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})")))
    }
}

private data class StoreLoad<T>(
    val rows: List<T>,
    val loading: Boolean,
    val error: String?,
    val reload: () -> Unit,
)

@Composable
private fun <T> rememberStoreLoad(key: Any, fetch: suspend () -> List<T>): StoreLoad<T> {
    var rows by remember(key) { mutableStateOf(emptyList<T>()) }
    var loading by remember(key) { mutableStateOf(true) }
    var error by remember(key) { mutableStateOf<String?>(null) }
    var tick by remember(key) { mutableIntStateOf(0) }
    /**
     * Raising tick restarts the fetch. A new key gets fresh state, because every remember above is
     * keyed on it.
     */
    LaunchedEffect(key, tick) {
        loading = true
        runCatching { fetch() }
            .onSuccess { rows = it; error = null }
            .onFailure { error = "تعذر القراءة من المتجر: ${it.message ?: ""}" }
        loading = false
    }
    /**
     * Calling retry bumps tick, which re-runs the LaunchedEffect above.
     */
    return StoreLoad(rows, loading, error) { tick += 1 }
}

@Composable
fun StoreLoadingList() {
    repeat(4) { PlaceholderCard(Modifier.padding(vertical = 5.dp)) }
}

@Composable
fun StoreErrorCard(message: String, onRetry: () -> Unit) {
    ErrorState(message, onRetry)
}

@Composable
private fun StoreEmptyCard(text: String) {
    AppCard {
        EmptyState(text)
    }
}

/*
 * Shows a store-management page chosen by its key, scoped to the signed-in user's tenant. It
 * builds a tenant-bound admin API, reads products from the cached snapshot, and keeps a status
 * message and a reload counter in Compose state. Actions go through a launcher that sets the
 * message and then runs a follow-up.
 */
@Composable
fun StoreManagementScreen(
    graph: AppGraph,
    user: AuthUser?,
    page: String,
    onBack: () -> Unit,
    onOpenPage: (String) -> Unit,
) {
    // Re-resolved only when the page key changes.
    val current = remember(page) { StorePage.fromKey(page) }
    // With no user this is an empty string, which still keys the API and products below.
    val t = user?.tenantId ?: ""
    // Rebuilt whenever the tenant id changes.
    val api = remember(t) { StoreAdminApi(graph, t) }
    // Products come from the locally cached sync snapshot for this tenant.
    val products = remember(t) { graph.nativeSyncRepository.peekSnapshot(t)?.products ?: emptyList() }
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    var reloadTick by remember { mutableIntStateOf(0) }
    // Null user gives false; otherwise system owner, tenant owner, or the CanManageSettings
    // permission.
    val canManage = user?.isSystemOwner == true || user?.isTenantOwner == true ||
        user?.permissions?.contains("CanManageSettings") == true

    // Runs a store action; on success shows the given text and calls the follow-up, on failure shows the error.
    val act: (suspend () -> Unit, String, () -> Unit) -> Unit = remember(scope) {
        { block, done, after ->
            scope.launch {
                try {
                    block()
                    message = done
                    // The follow-up runs after the success text is set, so if it throws, the error
                    // text replaces the success text.
                    after()
                } catch (error: Throwable) {
                    message = error.message.orEmpty()
                }
            }
        }
    }

    Scaffold(
        topBar = {
            PurchasePageBar(current.title, onBack) {
                // Each tap changes the counter so reads keyed on it rerun.
                IconButton(onClick = { reloadTick++ }) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "Reload")
                }
            }
        },
        containerColor = getPurchasePage(),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // A blank tenant shows only the empty notice, so no page is built and no request is
            // sent.
            if (t.isBlank()) {
                PurchaseEmpty("لا يوجد متجر مرتبط بهذا الحساب.")
            } else {
                PurchaseNotice(message)
                key(reloadTick) {
                    when (current) {
                        StorePage.Dashboard -> StoreDashboardPage(api, onOpenPage)
                        StorePage.Orders -> StoreOrdersPage(api, canManage, act)
                        StorePage.Customers -> StoreCustomersPage(api, act)
                        StorePage.Coupons -> StoreCouponsPage(api, canManage, act)
                        StorePage.Deals -> StoreDealsPage(api, products, canManage, act)
                        StorePage.Messages -> StoreMessagesPage(api, canManage, act)
                        StorePage.Reviews -> StoreReviewsPage(api, products, canManage, act)
                        StorePage.Questions -> StoreQuestionsPage(api, products, canManage, act)
                        StorePage.Returns -> StoreReturnsPage(api, canManage, act)
                    }
                }
            }
        }
    }
}


/*
 * Hosts the online-store admin area: it builds one StoreAdminApi for the tenant and shows the page
 * that storePage picks. Sub-pages share the screen's message line and product list, and send their
 * writes through act. Opening a page through onOpenPage clears the message and bumps a counter
 * that rebuilds the page from scratch. Below the screen sit helpers that sort order statuses into
 * stages and offer the next allowed status.
 */
/**
 * The progress bar and the error notice are independent, so both can show at once.
 */
@Composable
private fun StoreLoadState(load: StoreLoad<*>) {
    if (load.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = purchaseInk, trackColor = purchaseHairline)
    load.error?.let { PurchaseNotice(it) }
}

// Maps a free-text order status (Arabic or English) to one of: new, preparing, shipping,
// delivered, cancelled.
internal fun orderBucket(status: String): String {
    // Order of tests matters. Cancel words win over everything else. لم يتم التسليم contains تم
    // التسليم, so shipping is tested before delivered. English "delivered" and "completed" match
    // only exactly, so "Out for Delivery " becomes "out for delivery" and maps to shipping, while
    // "delivered late" and "" fall through to new.
    val s = status.trim().lowercase()
    return when {
        "ملغ" in s || "مرفوض" in s || "cancel" in s || "reject" in s -> "cancelled"
        listOf("خرج", "الطريق", "جاهز", "شحن", "قيد التوصيل", "قيد التسليم", "لم يتم التسليم",
            "out for delivery", "shipping", "in transit", "delivering")
            .any(s::contains) -> "shipping"
        "تم التسليم" in s || "تم التوصيل" in s || "مكتمل" in s || s == "delivered" || s == "completed" -> "delivered"
        "تجهيز" in s || "تحضير" in s || "قيد" in s || "prepar" in s || "processing" in s -> "preparing"
        else -> "new"
    }
}

/**
 * Any unknown bucket gets the same label as new.
 */
internal fun bucketLabel(b: String): String = when (b) {
    "new" -> "جديدة"
    "preparing" -> "قيد التجهيز"
    "shipping" -> "خرجت للتوصيل"
    "delivered" -> "تم التسليم"
    "cancelled" -> "ملغاة"
    else -> "جديدة"
}

/**
 * Unknown payment keys are shown as the raw key.
 */
private fun paymentLabel(k: String) = when (k) {
    "wallet" -> "المحفظة"
    "mada" -> "مدى"
    "visa" -> "فيزا"
    "mastercard" -> "ماستركارد"
    "apple_pay" -> "Apple Pay"
    "google_pay" -> "Google Pay"
    "stc_pay" -> "STC Pay"
    "tamara" -> "تمارا"
    "tabby" -> "تابي"
    "bank_transfer" -> "تحويل بنكي"
    "cod" -> "الدفع عند الاستلام"
    "pay_at_branch" -> "الدفع في الفرع"
    else -> k
}

/**
 * Unknown delivery keys are shown as the raw key.
 */
private fun deliveryLabel(k: String) = when (k) {
    "delivery" -> "توصيل"
    "pickup" -> "استلام من المتجر"
    else -> k
}

// Only statuses reachable by a legal lifecycle move are offered: terminal orders expose nothing,
// and you cannot jump straight to "delivered" without passing "shipping".
private fun nextSteps(o: StoreOrder): List<String> {
    // Pickup orders change only the step offered after preparing.
    val pickup = o.delivery == "pickup"
    // Each offered label buckets back to the next stage: قيد التجهيز matches تجهيز and gives
    // preparing, جاهز للاستلام and خرج للتوصيل give shipping, and ملغي matches ملغ and gives
    // cancelled. A "processing" delivery order yields خرج للتوصيل then ملغي.
    return when (orderBucket(o.status)) {
        "new" -> listOf("قيد التجهيز")
        "preparing" -> listOf(if (pickup) "جاهز للاستلام" else "خرج للتوصيل")
        "shipping" -> listOf("تم التسليم")
        else -> emptyList()
    } + if (orderBucket(o.status) in setOf("new", "preparing", "shipping")) listOf("ملغي") else emptyList()
}

/**
 * Each object from "/orders" becomes a StoreOrder, and the list is sorted by createdAt in
 * descending order.
 */
private suspend fun loadOrders(api: StoreAdminApi): List<StoreOrder> =
    api.array("/orders").objects().map { StoreOrder.from(it) }.sortedByDescending { it.createdAt }

/*
 * Builds the store admin dashboard from three independent loads: orders, returns and questions.
 * Order rows are split into non-cancelled ones, which feed the daily and monthly sales and the
 * top-seller ranking, and open ones in the new, preparing or shipping buckets. The figures are
 * packed into labelled metric triples and handed, with the lists, to storeDashboardContent inside
 * a lazy column.
 */
// Dashboard page of the store admin screen: loads orders, returns and questions, derives
// today's, this month's and open figures, and lays out the metrics and lists.
@Composable
private fun StoreDashboardPage(api: StoreAdminApi, onOpenPage: (String) -> Unit) {
    val orders = rememberStoreLoad("dash-orders") { loadOrders(api) }
    // Any failure fetching returns or questions becomes an empty list, so those metrics show zero
    // instead of an error.
    val returns = rememberStoreLoad("dash-returns") { runCatching { api.array("/returns").objects() }.getOrDefault(emptyList()) }
    val questions = rememberStoreLoad("dash-questions") { runCatching { api.array("/questions").objects() }.getOrDefault(emptyList()) }
    val today = LocalDate.now()
    val rows = orders.rows
    val active = rows.filter { orderBucket(it.status) != "cancelled" }
    val todayOrders = active.filter { localDate(it.createdAt) == today }
    // Orders whose creation date cannot be parsed give null here and are left out, because only an
    // exact true passes.
    val monthOrders = active.filter { localDate(it.createdAt)?.let { date -> date.year == today.year && date.month == today.month } == true }
    val open = rows.filter { orderBucket(it.status) in setOf("new", "preparing", "shipping") }
    // Five best-selling items by quantity, grouped by name (or code when the name is blank).
    val top = remember(rows) {
        // Revenue per line is quantity times unit price minus discount, for example 2 × 10 − 3 =
        // 17; the ranking sorts by quantity, not revenue.
        active
            .flatMap { it.lines }
            .groupBy { line -> line.name.ifBlank { line.code } }
            .map { (name, lines) -> Triple(name, lines.sumOf { it.quantity }, lines.sumOf { it.quantity * it.unitPrice - it.discount }) }
            .sortedByDescending { it.second }
            .take(5)
    }
    val metrics = listOf(
        Triple("طلبات اليوم", hrInt(todayOrders.size), "Orders"),
        Triple("مبيعات اليوم", pMoney(todayOrders.sumOf { it.total }), "Orders"),
        Triple("مبيعات الشهر", pMoney(monthOrders.sumOf { it.total }), "Orders"),
        Triple("طلبات مفتوحة", hrInt(open.size), "Orders"),
        Triple("إرجاع قيد المراجعة", hrInt(returns.rows.count { it.str("status") == "pending" }), "Returns"),
        Triple("أسئلة بلا رد", hrInt(questions.rows.count { it.str("answer").isBlank() }), "Questions")
    )
    Column(Modifier.fillMaxSize()) {
        // Only the orders load reports its state here; returns and questions have no load
        // indicator.
        StoreLoadState(orders)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
                storeDashboardContent(metrics, open, top, orders, rows, onOpenPage)
        }
    }
}

/*
 * Shows one store order in a detail window: customer and status, quick contact buttons, line items
 * with totals, courier details and a cancel action. StoreOrderWindow only reads the StoreOrder it
 * is given. Status changes go out through onMove and closing goes out through onClose. Its only
 * local state is the cancel-confirmation flag, which is keyed to the order id so it starts false
 * again whenever a different order is shown. The cancel button does not change the status itself.
 * It opens a YesNoDialog, and onMove is called only after the user confirms.
 */
@Composable
private fun StoreOrderWindow(
  o: StoreOrder,
  canManage: Boolean,
  onClose: () -> Unit,
  onMove: (String) -> Unit,
) {
  // steps holds the statuses nextSteps offers after the current one: the first one that is not
  // the cancelled status "ملغي" is the forward move, and "ملغي" decides whether cancel is offered.
  val steps = nextSteps(o)
  val forward = steps.firstOrNull { it != "ملغي" }
  val context = LocalContext.current

  // حوار تأكيد إلغاء الطلب (يُشغَّل بزر الإلغاء).
  var cancelAsk by remember(o.orderNo) { mutableStateOf(false) }

  AccountingWindow(
    title = "تفاصيل الطلب",
    onDismiss = onClose,
    actionText = "إغلاق",
    saving = false,
    onConfirm = onClose,
  ) {
    // العميل + الحالة
    AccountingSection {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text(
            text = o.customer.ifBlank { "عميل" },
            color = purchaseInk,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
          )
          Text(text = storeWhen(o.createdAt), color = purchaseMuted, fontSize = 12.sp)
        }
        // When the status text is blank, the pill shows the label of the bucket that orderBucket
        // derives from it instead.
        PurchaseStatusPill(o.status.ifBlank { bucketLabel(orderBucket(o.status)) })
      }
      if (o.phone.isNotBlank()) {
        Text(text = o.phone, color = purchaseInk, fontSize = 13.sp)
      }
      // City comes before address, and blank parts are filtered out before joining. A city-only
      // order therefore shows just the city, with no dangling separator.
      if (o.address.isNotBlank() || o.city.isNotBlank()) {
        Text(
          text = listOf(o.city, o.address).filter { it.isNotBlank() }.joinToString(" — "),
          color = purchaseMuted,
          fontSize = 13.sp,
        )
      }
      // The customer note is shown only when it has text, prefixed with a fixed label.
      if (o.notes.isNotBlank()) {
        Text(text = "ملاحظة العميل: ${o.notes}", color = purchaseInk, fontSize = 13.sp)
      }
      // إجراءات تواصل سريعة: اتصال + واتساب + خريطة العميل.
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // The call and WhatsApp buttons both depend on the phone number. With no phone and no
        // coordinates, the contact row renders nothing.
        if (o.phone.isNotBlank()) {
          // launcher ثابت ومُذاكَر بمفتاح السياق والطلب.
          val callCustomer = remember(context, o) {
            { callCustomer(context, o) }
          }
          PurchaseAction(
            "اتصال",
            Icons.Default.Call,
            Modifier.weight(1f),
            callCustomer,
          )
          val chatCustomer = remember(context, o) {
            { messageCustomer(context, o) }
          }
          PurchaseAction(
            "واتساب",
            Icons.Default.Chat,
            Modifier.weight(1f),
            chatCustomer,
          )
        }
        // The map button needs both coordinates; if either one is null, the button is hidden.
        if (o.lat != null && o.lng != null) {
          val openMap = remember(context, o) {
            { showCustomerOnMap(context, o) }
          }
          PurchaseAction(
            "الخريطة",
            Icons.Default.Map,
            Modifier.weight(1f),
            openMap,
          )
        }
      }
    }

    // الأصناف
    AccountingSection("الأصناف") {
      o.lines.forEach { l ->
        Row(
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Column(Modifier.weight(1f)) {
            Text(
              text = l.name.ifBlank { l.code },
              color = purchaseInk,
              fontSize = 13.5.sp,
              maxLines = 2,
              overflow = TextOverflow.Ellipsis,
            )
            // The quantity, unit and unit price are always shown. The discount part is appended
            // only when the line discount is positive.
            Text(
              text = "${pQty(l.quantity)} ${l.unit} × ${pMoney(l.unitPrice)}" +
                if (l.discount > 0) " • خصم ${pMoney(l.discount)}" else "",
              color = purchaseMuted,
              fontSize = 11.5.sp,
            )
          }
          // The line total is computed here rather than read from the order: quantity × unit price
          // − discount. For example, 3 × 2.50 − 1.00 shows 6.50.
          Text(
            text = pMoney(l.quantity * l.unitPrice - l.discount),
            color = purchaseInk,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
          )
        }
      }
      HorizontalDivider(thickness = 0.6f.dp, color = purchaseHairline)
      // Discount and VAT rows are dropped when their value is exactly 0.0. The subtotal row is
      // always kept, because the filter also passes it by its label.
      listOf(
        "المجموع" to o.subtotal,
        "الخصم" to o.discount,
        "الضريبة" to o.vat,
      ).filter { it.second != 0.0 || it.first == "المجموع" }.forEach { (k, v) ->
        Row(verticalAlignment = Alignment.Top) {
          Text(
            text = k,
            modifier = Modifier.weight(1f),
            color = purchaseMuted,
            fontSize = 13.sp,
          )
          Text(text = pMoney(v), color = purchaseInk, fontSize = 13.sp)
        }
      }
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = "الإجمالي",
          modifier = Modifier.weight(1f),
          color = purchaseInk,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
        )
        // The grand total comes from o.total as stored. It is not summed from the rows above.
        Text(text = pMoney(o.total), color = purchaseInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
      }
      // The delivery and payment labels are always shown together, joined by a bullet.
      Text(
        text = "${deliveryLabel(o.delivery)} • ${paymentLabel(o.payment)}",
        color = purchaseMuted,
        fontSize = 12.sp,
      )
    }

    // المندوب (عند التعيين)
    if (o.courier.isNotBlank()) {
      AccountingSection("المندوب") {
        // The ETA suffix is appended only when eta is non-null, and its value is shown as minutes.
        Text(
          text = o.courier + if (o.eta != null) " • يصل خلال ${o.eta} دقيقة" else "",
          color = purchaseInk,
          fontSize = 13.5.sp,
        )
        // اتصال سريع بالمندوب.
        if (o.courierPhone.isNotBlank()) {
          // Like the customer actions, the courier call lambda is remembered per context and
          // order. It only appears when a courier phone exists.
          val callCourier = remember(context, o) {
            { callCourier(context, o) }
          }
          PurchaseAction(
            "اتصال بالمندوب",
            Icons.Default.Call,
            Modifier.fillMaxWidth(),
            callCourier,
          )
        }
      }
    }

    // نقل الطلب إلى الخطوة التالية المتاحة
    if (canManage && forward != null) {
      AccountingSection {
        Button(
          onClick = { onMove(forward) },
          modifier = Modifier.fillMaxWidth().height(44.dp),
          shape = RoundedCornerShape(12.dp),
        ) { Text("نقل إلى «$forward»", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
      }
    }

    // زر إلغاء الطلب
    if (canManage && "ملغي" in steps) {
      AccountingSection {
        OutlinedButton(
          onClick = remember { { cancelAsk = true } },
          modifier = Modifier.fillMaxWidth().height(44.dp),
          shape = RoundedCornerShape(12.dp),
        ) { Text("إلغاء الطلب", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
      }
    }
  }

  // تأكيد إلغاء الطلب
  if (cancelAsk) {
    // Confirming clears the flag first and then moves the order to the cancelled status.
    // Dismissing only clears the flag, so the order is left unchanged.
    YesNoDialog(
      title = "إلغاء الطلب",
      message = "هل تريد إلغاء هذا الطلب نهائياً؟",
      confirmLabel = "إلغاء الطلب",
      cancelLabel = "تراجع",
      destructive = true,
      onConfirm = {
        cancelAsk = false
        onMove("ملغي")
      },
      onDismiss = { cancelAsk = false },
    )
  }
}

/*
 * Helpers for an order details sheet hand a StoreOrder's phone numbers, customer name, order
 * number and coordinates to dial, openWhatsApp and openMap. They also build the cancel
 * confirmation dialog pieces, which share one MutableState<Boolean> flag that shows or hides the
 * confirmation. Confirming clears that flag and then calls move with the cancelled status.
 * Dismissing only clears it.
 */
// ════════════════════════════════════════════════════════════════════════════════
// قسم II — مبادئ التفاعل داخل ورقة التفاصيل
// ════════════════════════════════════════════════════════════════════════════════

private fun callCustomer(context: Context, o: StoreOrder) = dial(context, o.phone)
/**
 * The message is prefilled with a greeting naming the customer and the order number, ending in a
 * space so typed text follows it.
 */
private fun messageCustomer(context: Context, o: StoreOrder) =
    openWhatsApp(context, o.phone, "مرحبًا ${o.customer}، بخصوص طلبك ${o.orderNo}: ")
/**
 * The customer name is passed as the map label alongside the order's lat and lng.
 */
private fun showCustomerOnMap(context: Context, o: StoreOrder) =
    if (o.lat != null && o.lng != null) openMap(context, o.lat, o.lng, o.customer) else Unit
/**
 * Uses the courier's number, not the customer's phone.
 */
private fun callCourier(context: Context, o: StoreOrder) = dial(context, o.courierPhone)

/** يؤكّد الإلغاء: يغلق سؤال التأكيد ثم ينقل الطلب إلى حالة «ملغي». */
private fun confirmCancel(
    cancelAsk: MutableState<Boolean>,
    move: (String) -> Unit,
) {
    // The flag is cleared before move, so one click both closes the dialog and changes the status.
    cancelAsk.value = false
    move("ملغي")
}

/** عنوان نافذة تأكيد الإلغاء. */
@Composable
private fun CancelOrderTitle(o: StoreOrder) {
    Text("إلغاء الطلب ${o.orderNo}")
}

/** زر تأكيد الإلغاء. */
@Composable
private fun CancelConfirmButton(
    cancelAsk: MutableState<Boolean>,
    move: (String) -> Unit,
) {
    // Confirming goes through confirmCancel, so the flag reset and the status change happen
    // together.
    TextButton(onClick = { confirmCancel(cancelAsk, move) }) {
        Text("نعم، ألغِ الطلب")
    }
}

/** زر التراجع: يغلق سؤال التأكيد دون تغيير الطلب. */
@Composable
private fun CancelDismissButton(cancelAsk: MutableState<Boolean>) {
    // Only the shared flag is reset and move is never called, so the order keeps its current
    // status.
    TextButton(onClick = { cancelAsk.value = false }) {
        Text("تراجع")
    }
}


// ════════════════════════════════════════════════════════════════════════════════
// قسم IV — مرشّح المتسوّقين (Segment)
// ════════════════════════════════════════════════════════════════════════════════

private fun inSegment(segment: String, c: StoreShopper): Boolean = when (segment) {
    "موثّقون"      -> c.verified
    "غير موثّقين"  -> !c.verified
    "لديهم طلبات"  -> c.orders > 0
    "بلا طلبات"    -> c.orders == 0
    else           -> true
}

/*
 * Builds the store customers page as a Compose screen. The loader fetches the customers array,
 * turns each object into a StoreShopper, and hands the list to rememberStoreLoad, whose rows feed
 * both the filtered list and the segment chip counts. Three pieces of remembered state drive the
 * UI: the search query, the chosen segment, and the opened shopper. Tapping a row stores that
 * shopper in opened, which shows the details window. Dismissing the window, or the callback given
 * to customerWindowAction, writes opened again.
 */
// This file shows part of the store management screen: the customers page. It loads the shoppers,
// filters them by search text and segment, lists them, and opens a details window for one shopper.
@Composable
private fun StoreCustomersPage(
    api: StoreAdminApi,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
) {
    // The loader is keyed on api, so a new api instance rebuilds it. A missing active flag counts
    // as true, and a missing ordersTotal counts as 0.0. Sorting compares the createdAt text, so
    // the order is lexical, newest first only when that text sorts that way.
    val loader = remember(api) {
        suspend {
            api.array("/customers").objects().map { o ->
                StoreShopper(
                    id = o.str("customerId"),
                    name = o.str("fullName"),
                    email = o.str("email"),
                    phone = o.str("phone"),
                    whatsApp = o.str("whatsApp"),
                    city = o.str("city"),
                    createdAt = o.str("createdAt"),
                    active = o.optBoolean("active", true),
                    orders = o.optInt("orders"),
                    total = o.optDouble("ordersTotal", 0.0),
                    lastOrderAt = o.str("lastOrderAt"),
                    verified = o.optBoolean("phoneVerified"),
                    allowOffers = o.optBoolean("allowOffers"),
                )
            }.sortedByDescending { it.createdAt }
        }
    }
    val load = rememberStoreLoad("customers", loader)
    val rows = load.rows
    var query by remember { mutableStateOf("") }
    // The segment starts at the first entry of segments. inSegment decides which rows that key
    // keeps.
    var segment by remember { mutableStateOf("الكل") }
    var opened by remember { mutableStateOf<StoreShopper?>(null) }
    val context = LocalContext.current
    val segments = listOf("الكل", "موثّقون", "غير موثّقين", "لديهم طلبات", "بلا طلبات")
    // This list is recomputed only when rows, query or segment change. A blank trimmed query keeps
    // every row. Otherwise the query must appear, ignoring case, in the name, email, phone,
    // WhatsApp and city joined by spaces, so a match can span two fields: name "Sara" and email
    // "s@x" give "Sara s@x", which contains "ra s@".
    val shown = remember(rows, query, segment) {
        val q = query.trim()
        rows.filter { c ->
            (q.isBlank() || (c.name + " " + c.email + " " + c.phone + " " +
                c.whatsApp + " " + c.city).contains(q, true)) && inSegment(segment, c)
        }
    }
    Column(Modifier.fillMaxSize()) {
        StoreLoadState(load)
        // Each chip is the segment label plus its count over all loaded rows, so the counts ignore
        // the search text. Selecting a chip stores hrChipKey of its label as the segment, and
        // hrChipLabel maps that key back to the chip to highlight.
        val chips = segments.map { s -> s + " " + rows.count { inSegment(s, it) } }
        HrListHeader(
            query = query,
            onQueryChange = { query = it },
            hint = "ابحث بالاسم أو الجوال أو البريد",
            chips = chips,
            selectedChip = hrChipLabel(chips, segment),
            onChipSelected = { segment = it.hrChipKey() },
            onAdd = null,
        )
        HrList(
            rows = shown,
            key = { it.id },
            emptyText = if (load.loading) "" else if (rows.isEmpty()) "لا يوجد عملاء مسجّلون في المتجر بعد." else "لا يوجد عميل بهذا البحث أو الفلتر.",
        ) { c ->
            val who = c.name.ifBlank { c.phone.ifBlank { c.email } }
            // WhatsApp is preferred over phone, blank parts are dropped, and the rest are joined
            // with a bullet: a blank WhatsApp with phone "0500" and city "Jeddah" gives "0500 •
            // Jeddah".
            val meta = listOf(c.whatsApp.ifBlank { c.phone }, c.city)
                .filter { it.isNotBlank() }.joinToString(" • ")
            val detail = if (c.orders > 0) "${hrInt(c.orders)} طلب • آخر طلب ${storeWhen(c.lastOrderAt)}"
                         else "بلا طلبات • سجّل ${storeWhen(c.createdAt)}"
            // The badge shows verified first, so a shopper who is both verified and inactive shows
            // only the verified badge.
            HrRow(
                title = who,
                subtitle = meta,
                meta = detail,
                amount = pMoney(c.total),
                status = if (c.verified) "موثّق" else if (!c.active) "موقوف" else "",
                meRef = c.name,
                onClick = remember(c) { { opened = c } },
            )
        }
    }
    // The window exists only while opened is non-null. Dismissing it sets opened back to null.
    opened?.let { c ->
        val wa = c.whatsApp.ifBlank { c.phone }
        // The action is enabled only when there is a WhatsApp number, or a phone number to fall
        // back on. Its label depends on whether the shopper is verified.
        AccountingWindow(
            title = c.name.ifBlank { "عميل المتجر" },
            onDismiss = { opened = null },
            actionText = if (c.verified) "مراسلة واتساب" else "إرسال رمز توثيق عبر واتساب",
            saving = false,
            onConfirm = remember(c, context, wa, act, api) {
                {
                    // customerWindowAction gets a setter for opened, so it can swap or clear the
                    // shopper this window shows. The enclosing remember rebuilds the lambda when
                    // any captured value changes.
                    onWhatsAppClick(c, context, wa, act, api) { opened = it }
                }
            },
        ) {
            AccountingSection {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (c.verified) "رقم الواتساب موثّق برمز التحقق" else "الرقم غير موثّق بعد",
                        modifier = Modifier.weight(1f),
                        color = purchaseInk,
                        fontSize = 13.sp,
                    )
                    if (c.verified) {
                        Icon(Icons.Default.Verified, null, tint = Color(0xFF0EA5E9))
                    }
                }
                // Only non-blank contact fields get a row. The fixed 70.dp label column keeps the
                // values aligned.
                listOf("الجوال" to c.phone, "واتساب" to c.whatsApp,
                       "البريد" to c.email, "المدينة" to c.city)
                    .filter { it.second.isNotBlank() }
                    .forEach { (k, v) ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text(k, modifier = Modifier.width(70.dp),
                                 color = purchaseMuted, fontSize = 12.5.sp)
                            Text(v, color = purchaseInk, fontSize = 13.5.sp)
                        }
                    }
                Text(
                    if (c.allowOffers) "يقبل استقبال العروض" else "لا يرغب في العروض",
                    color = purchaseMuted, fontSize = 12.sp,
                )
                // The call button depends on the phone alone, even when a WhatsApp number exists.
                if (c.phone.isNotBlank()) {
                    PurchaseAction("اتصال", Icons.Default.Call, Modifier.fillMaxWidth(),
                         onClick = remember(context, c) { { onCallClick(context, c) } })
                }
            }
            AccountingSection("الطلبات") {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    HrFigure("عدد الطلبات", hrInt(c.orders), Modifier.weight(1f))
                    HrFigure("إجمالي المشتريات", pMoney(c.total), Modifier.weight(1f))
                    // The average is guarded against zero orders. A total of 300 over 4 orders
                    // gives 75.
                    val avg = if (c.orders == 0) 0.0 else c.total / c.orders
                    HrFigure("متوسط الطلب", pMoney(avg), Modifier.weight(1f))
                }
                // The last-order line is left out when lastOrderAt is blank.
                if (c.lastOrderAt.isNotBlank()) {
                    Text("آخر طلب ${storeWhen(c.lastOrderAt)}", color = purchaseMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

/*
 * Each helper reads or writes one Compose MutableState that the caller owns, so a write here
 * updates the page state. The click handlers go through writeOpened, and the WhatsApp handler
 * picks between a direct chat and a verification request by the shopper's verified flag.
 */
// Small state accessors and click handlers for the store customers page: reading and writing the
// search query, chip and opened shopper states, opening a shopper, and the WhatsApp and call actions.

private fun readQuery(query: MutableState<String>): String = query.value

private fun writeQuery(
    query: MutableState<String>,
    value: String
) {
    query.value = value
}

private fun readChip(chip: MutableState<String>): String = chip.value

private fun writeChip(
    chip: MutableState<String>,
    value: String
) {
    chip.value = value
}

private fun readOpened(opened: MutableState<StoreShopper?>): StoreShopper? = opened.value

private fun writeOpened(
    opened: MutableState<StoreShopper?>,
    value: StoreShopper?
) {
    opened.value = value
}

/**
 * Opening a shopper only stores it in opened, replacing any shopper already there.
 */
private fun onOpenShopper(
    c: StoreShopper,
    opened: MutableState<StoreShopper?>
) = writeOpened(opened, c)

private fun onWhatsAppClick(
    c: StoreShopper,
    context: Context,
    phone: String,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    setOpened: (StoreShopper?) -> Unit
) {
    if (c.verified) {
        openWhatsApp(
            context,
            phone,
            "مرحبًا ${c.name}، "
        )
    } else {
        // Unverified shoppers get a verification code sent through WhatsApp first.
        act(
            {
                // openWhatsApp runs only after requestShopperVerification returns, and it sends
                // the returned message as the chat text.
                val message = api.requestShopperVerification(c)
                openWhatsApp(context, phone, message)
            },
            "فُتح واتساب برسالة الرمز؛ اضغط إرسال."
        ) {
            // This third argument to act clears the opened shopper by writing null.
            setOpened(null)
        }
    }
}

/**
 * This dials c.phone, while the WhatsApp handler uses its separate phone argument.
 */
private fun onCallClick(
    context: Context,
    c: StoreShopper
) = dial(context, c.phone)

/*
 * Loads the store's coupons through the admin API, filters them by a text query and a state chip,
 * and lists them as rows; users who can manage also get an editor window for new or existing
 * coupons. Rows come from rememberStoreLoad, while the query, chip, edited coupon and create flag
 * are local Compose state. The editor's fields are rebuilt from whichever coupon is being edited.
 * Saving posts the form through act, which closes the editor when it finishes.
 */
// Coupon page of the store screen: loads the coupon list, applies the search and chip
// filters, shows the rows, and opens the coupon editor.
@Composable
private fun StoreCouponsPage(
    api: StoreAdminApi,
    canManage: Boolean,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit
) {
    val documentState = remember { mutableStateOf(JSONObject()) }
    var document by documentState
    // The loader lambda is remembered per api instance, so a new api gives a new loader. A missing
    // "coupons" array maps to an empty list.
    val load = rememberStoreLoad("coupons", remember(api) {
        suspend {
            val doc = api.obj("/coupons")
            document = doc
            (doc.optJSONArray("coupons") ?: JSONArray()).objects().map {
                // Absent fields fall back to defaults: a blank kind becomes "percent", active
                // becomes true, and numbers become 0 or 0.0.
                Coupon(
                    it.str("code"),
                    it.str("title"),
                    it.str("kind").ifBlank { "percent" },
                    it.optDouble("value", 0.0),
                    it.optDouble("minimumSpend", 0.0),
                    it.optDouble("maximumDiscount", 0.0),
                    it.str("startsOn"),
                    it.str("endsOn"),
                    it.optInt("usageLimit"),
                    it.optBoolean("active", true),
                    it.optInt("used")
                )
            }
        }
    })
    var query by remember { mutableStateOf("") }
    // Holds the selected chip key, starting from the literal shown. hrChipMatches compares it with
    // each row's state.
    var chip by remember { mutableStateOf("الكل") }
    // The editor is open whenever editing is non-null or creating is true.
    val editingState = remember { mutableStateOf<Coupon?>(null) }
    var editing by editingState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    // Chips are rebuilt only when the loaded rows change, and are taken from each row's state.
    val chips = remember(load.rows) { hrChips(load.rows) { it.state } }
    // The query is trimmed and matched without case against code and title joined by a space. So "
    // ab10 " matches code "AB10", and a query spanning both, such as "AB10 Sum", matches too.
    val shown = load.rows.filter {
        (query.isBlank() || "${it.code} ${it.title}".contains(query.trim(), ignoreCase = true)) &&
            hrChipMatches(chip, it.state)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        StoreLoadState(load)
        // When the user cannot manage, the create callback is passed as null.
        HrListHeader(
            query,
            { query = it },
            "ابحث بالرمز أو العنوان",
            chips,
            hrChipLabel(chips, chip),
            { chip = hrChipKey(it) },
            if (canManage) {
                { creating = true }
            } else {
                null
            },
            "كوبون"
        )
        // The empty text is blank while loading. It differs between having no coupons at all and
        // having coupons that the search or chip hides.
        HrList(
            shown,
            { it.code },
            if (load.loading) {
                ""
            } else if (load.rows.isEmpty()) {
                "لا توجد كوبونات بعد."
            } else {
                "لا يوجد كوبون بهذا البحث أو الفلتر."
            },
            { }
        ) { c ->
            HrRow(
                c.code,
                c.title.ifBlank { if (c.kind == "amount") "خصم مبلغ" else "خصم نسبة" },
                buildString {
                    // Minimum spend appears only when above zero, and the limit only when above
                    // zero. With minimum 50, used 3 and limit 10, this reads as minimum 50 then
                    // "used 3 of 10".
                    if (c.minimum > 0.0) {
                        append("حد أدنى " + pMoney(c.minimum) + " • ")
                    }
                    append("استُخدم " + hrInt(c.used) + (if (c.limit > 0) " من " + hrInt(c.limit) else ""))
                    if (c.endsOn.isNotBlank()) {
                        // Only the first ten characters of the end value are shown, the same cut
                        // the editor applies.
                        append(" • حتى " + c.endsOn.take(10))
                    }
                },
                if (c.kind == "amount") pMoney(c.value) else hrNum(c.value) + "%",
                c.state,
                leadingIcon = Icons.Default.ConfirmationNumber,
                onClick = if (canManage) {
                    { editing = c }
                } else {
                    null
                }
            )
        }
    }

    if (creating || editing != null) {
        val source = editing
        // Each field is keyed on source, so opening a different coupon resets the form. A new
        // coupon starts as percent, active, with a blank value and "0" for minimum, maximum and
        // limit.
        val code = remember(source) { mutableStateOf(source?.code ?: "") }
        val title = remember(source) { mutableStateOf(source?.title ?: "") }
        val kind = remember(source) { mutableStateOf(source?.kind ?: "percent") }
        val value = remember(source) { mutableStateOf(source?.value?.let { hrNum(it) } ?: "") }
        val minimum = remember(source) { mutableStateOf(source?.minimum?.let { hrNum(it) } ?: "0") }
        val maximum = remember(source) { mutableStateOf(source?.maximum?.let { hrNum(it) } ?: "0") }
        val starts = remember(source) { mutableStateOf(source?.startsOn?.take(10) ?: "") }
        val ends = remember(source) { mutableStateOf(source?.endsOn?.take(10) ?: "") }
        val limit = remember(source) { mutableStateOf(source?.limit?.toString() ?: "0") }
        val active = remember(source) { mutableStateOf(source?.active ?: true) }
        val error = remember { mutableStateOf("") }

        AccountingWindow(
            if (source == null) "كوبون جديد" else "الكوبون " + source.code,
            {
                // Dismissing clears both flags, so the editor closes whether it was creating or
                // editing.
                editing = null
                creating = false
            },
            "حفظ الكوبون",
            saving = false,
            // submitCoupon checks the form and saves the whole list, which closes the editor and
            // reloads the rows.
            onConfirm = {
                submitCoupon(source, load, code, value, error, kind, starts, ends, title, minimum, maximum, limit, active, act, api, documentState, editingState, creatingState)
            }
        ) {
            StoreCouponsPageWindowContent(code, source, title, kind, value, limit, starts, ends, active, act, api, load, minimum, maximum, error, documentState, editingState, creatingState)
        }
    }
}

/*
 * Draws a coupon's edit fields and writes every change straight into the caller's MutableState
 * holders, so the caller reads the edited values when it saves. Deleting passes the coupon list,
 * minus the edited code, to saveAll.
 */
// Coupon form fields, plus the usage note and delete button when an existing coupon is edited.
@Composable
private fun StoreCouponsPageConditions(limit: MutableState<String>, starts: MutableState<String>, ends: MutableState<String>, active: MutableState<Boolean>, source: Coupon?, act: (suspend () -> Unit, String, () -> Unit) -> Unit, api: StoreAdminApi, load: StoreLoad<Coupon>, minimum: MutableState<String>, maximum: MutableState<String>, error: MutableState<String>, document: MutableState<JSONObject>, editing: MutableState<Coupon?>, creating: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") scope: ColumnScope) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both fields have weight 1f, so they split the row's width equally.
        AmountField("حد أدنى للطلب", minimum.value, { minimum.value = it }, Modifier.weight(1f))
        AmountField("أقصى خصم (0 = بلا حد)", maximum.value, { maximum.value = it }, Modifier.weight(1f))
    }
    // Only the usage limit drops non-digit characters, so typing "1a2" stores "12". The minimum
    // and maximum fields keep their raw text.
    AmountField("عدد مرات الاستخدام (0 = بلا حد)", limit.value, { limit.value = it.filter { c -> c.isDigit() } }, Modifier.fillMaxWidth())
    PurchaseDateField("يبدأ", starts.value, { starts.value = it })
    PurchaseDateField("ينتهي", ends.value, { ends.value = it })
    val statusOptions = listOf("فعّال", "موقوف")
    // The flag maps to one of the two labels. A pick counts as active only when it equals the
    // first label, so any other pick sets the flag to false.
    val current = if (active.value) "فعّال" else "موقوف"
    HrChoice("الحالة", statusOptions, current, { active.value = it == "فعّال" })
    // The usage count is shown only for an existing coupon and is never edited here.
    if (source != null) Text("استُخدم ${hrInt(source.used)} مرة (يحسبها الخادم).", color = purchaseMuted, fontSize = 12.sp)
    HrError(error.value)
    if (source != null) {
        // Every row whose code matches the edited coupon is dropped from the list, not just the
        // first one.
        HrDeleteButton { saveCoupons(act, api, document, load, editing, creating, load.rows.filter { it.code != source.code }, "حُذف الكوبون ${source.code}.") }
    }
}

/*
 * Provides a product picker: a tappable summary of the chosen product that opens a sheet for
 * searching the product list. StoreProductField owns the open flag and the live query. It filters
 * products by code, names and barcode into at most 150 rows and passes them to the sheet body. The
 * sheet body keeps its own confirmed search text and lists results only after the search button is
 * pressed, narrowing the rows again by that text. Picking a row reports the product through onPick
 * and clears the query through the parent's setter.
 */
/**
 * Product picker: a rounded trigger showing the selected product (or a placeholder) that opens
 * an [ErpSheet] with a search over [products] (at most 150 matches).
 */
@Composable
private fun StoreProductField(
    products: List<Product>,
    selectedCode: String,
    onPick: (Product) -> Unit,
) {
    // The only switch for the sheet: tapping the trigger sets it, and the sheet's dismiss callback
    // clears it.
    var open by remember { mutableStateOf(false) }
    // Matched ignoring case. If selectedCode is "A1" and no product has that code, selected is
    // null and the trigger shows "A1" itself; a blank code shows the placeholder instead.
    val selected = products.firstOrNull { it.code.equals(selectedCode, ignoreCase = true) }

    Surface(
        onClick = { open = true },
        shape = RoundedCornerShape(12.dp),
        color = purchasePage,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("المنتج", fontSize = 11.5.sp, color = purchaseMuted)
                Text(
                    // Name first, falling back to the code when the name is blank.
                    selected?.let { p ->
                        val name = p.arabicName.ifBlank { p.code }
                        "$name — ${p.code}"
                    } ?: selectedCode.ifBlank { "اختر المنتج" },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = purchaseInk,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The price and balance line appears only when selectedCode resolves to a product.
                if (selected != null) {
                    Text(
                        "السعر ${pMoney(selected.retailPrice)} • الرصيد ${pQty(selected.quantity)}",
                        fontSize = 11.5.sp,
                        color = purchaseMuted,
                    )
                }
            }
            Icon(Icons.Default.ExpandMore, contentDescription = null, tint = purchaseMuted)
        }
    }

    if (open) {
        // Remembered inside the if, so this state leaves composition when the sheet closes and
        // starts empty on every reopen.
        var query by remember { mutableStateOf("") }
        // Recomputed whenever products or query changes. Code, Arabic name, English name and
        // barcode are joined with spaces and tested against the trimmed query, ignoring case. A
        // blank query keeps everything, so with 400 products only the first 150 in list order
        // reach the sheet.
        val rows = remember(products, query) {
            products.filter {
                query.isBlank() ||
                    (it.code + " " + it.arabicName + " " + it.englishName + " " + it.barcode)
                        .contains(query.trim(), ignoreCase = true)
            }.take(150)
        }
        // Dismissing sets open to false, which also drops the query state above.
        ErpSheet({ open = false }, false) {
            storeProductFieldSheetContent(rows, onPick, query, { query = it }, open)
        }
    }
}

/**
 * Sheet body: a search field focused with the keyboard open, a button that confirms the search
 * (closing the keyboard), and after confirming a scrollable list of matching products.
 * Picking a row passes the product to [onPick].
 */
@Composable
private fun ColumnScope.storeProductFieldSheetContent(
    rows: List<Product>,
    onPick: (Product) -> Unit,
    query: String,
    onQuery: (String) -> Unit,
    open: Boolean,
) {
    // searched holds the text confirmed by the button, and didSearch gates whether the result list
    // is shown.
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    var searched by remember { mutableStateOf("") }
    var didSearch by remember { mutableStateOf(false) }
    // The parent composes this body only while open is true, so this effect runs once each time
    // the sheet enters composition. It resets the confirmation, focuses the field and shows the
    // keyboard.
    LaunchedEffect(open) {
        if (open) { didSearch = false; searched = ""; focus.requestFocus(); keyboard?.show() }
    }
    // Any edit clears didSearch, hiding the list until the button is pressed again, so results
    // never follow the typing.
    ErpSearchField(
        value = query,
        onValueChange = { onQuery(it); didSearch = false },
        placeholder = "بحث باسم المنتج أو الكود…",
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
    )
    // Stores the trimmed query as the confirmed text and hides the keyboard.
    ErpPrimaryButton("بحث عن المنتج بالاسم", Icons.Default.Search, onClick = {
        searched = query.trim(); didSearch = true; keyboard?.hide()
    })
    // After confirming, show the matches under the button; capped height, empty-safe.
    if (didSearch) {
        Text("تم التأكيد وعرض أفضل النتائج", fontSize = 11.sp, color = Color(0xFF15803D), fontWeight = FontWeight.SemiBold)
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Second pass over the live rows, using lowercase containment of the confirmed text.
            // After a pick clears the query, rows widen back to the first 150 products, but this
            // filter still keeps only matches for the confirmed text.
            val confirmed = searched.lowercase()
            val confirmedRows = rows.filter {
                confirmed.isBlank() || (it.code + " " + it.arabicName + " " + it.englishName + " " + it.barcode)
                    .lowercase().contains(confirmed)
            }
            // An empty result shows a centred message instead of rows.
            if (confirmedRows.isEmpty()) {
                Text("لا توجد أصناف مطابقة", modifier = Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center, color = purchaseMuted, fontSize = 13.sp)
            } else {
                // A row is marked selected when its code equals, ignoring case, the code of the
                // first entry in rows, the live-filtered list. On a tap, the query is first set to
                // the product code (or its Arabic name when the code is blank), then the product
                // is reported, the keyboard is hidden and the query is cleared. open is not
                // changed here.
                confirmedRows.forEach { product ->
                    ErpSelectRow(
                        title = product.arabicName.ifBlank { product.code },
                        subtitle = "كود: ${product.code}  •  السعر: ${pMoney(product.retailPrice)}",
                        trailing = "الرصيد: ${pQty(product.quantity)}",
                        selected = product.code.equals(rows.firstOrNull()?.takeIf { didSearch }?.code.orEmpty(), ignoreCase = true),
                        onClick = {
                            onQuery(product.code.ifBlank { product.arabicName })
                            onPick(product)
                            keyboard?.hide()
                            onQuery("")
                        },
                    )
                }
            }
        }
    } else {
        // Results appear after the search is pressed, not while typing.
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Prompt shown while no search has been confirmed since the last edit.
            Text("ادخل كلمة البحث ثم اضغط البحث", color = purchaseMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

/*
 * Shows the store's lightning deals as a list and lets managers create or edit them. Rows come
 * from the deals endpoint and are matched to the product catalogue by upper-cased code for name
 * and regular price. The same composable hosts the editor window, which opens when `creating` is
 * true or `editing` holds a deal. Saving validates the form, converts local date and time fields
 * to UTC instants, then posts a new deal or puts changes to an existing one. After that it reloads
 * the list and closes the window.
 */
// Lightning deals page: loads the deals, filters them by state chip and
// opens the editor window for a new or an existing deal.
@Composable
private fun StoreDealsPage(
    api: StoreAdminApi,
    products: List<Product>,
    canManage: Boolean,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit
) {
    // Missing numeric fields become 0 and a missing active flag becomes true, so a partial record
    // still yields a Deal rather than failing the whole load.
    val load = rememberStoreLoad("deals") {
        api.array("/lightning-deals").objects().map {
            Deal(it.str("dealId"), it.str("productCode"), it.optDouble("dealPrice", 0.0), it.optDouble("quantity", 0.0), it.optDouble("sold", 0.0), it.str("startsAt"), it.str("endsAt"), it.optBoolean("active", true))
        }
    }
    // Keys are upper-cased here and at every lookup, so "ab1" and "AB1" resolve to the same
    // product.
    val productByCode = remember(products) { products.associateBy { it.code.uppercase() } }
    var dealChip by remember { mutableStateOf("الكل") }
    var editing by remember { mutableStateOf<Deal?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Chips are rebuilt only when the loaded rows change, while the filtered list below is
    // recomputed on every recomposition.
    val chips = remember(load.rows) { hrChips(load.rows) { it.state } }
    val shown = load.rows.filter { hrChipMatches(dealChip, it.state) }
    Column(Modifier.fillMaxSize()) {
        StoreLoadState(load)
        HrListHeader(
            query = "",
            onQueryChange = {},
            hint = "",
            chips = chips,
            selectedChip = hrChipLabel(chips, dealChip),
            onChipSelected = { dealChip = hrChipKey(it) },
            onAdd = if (canManage) ({ creating = true }) else null,
            addLabel = "عرض برق"
        )
        HrList(
            rows = shown,
            key = { it.id },
            emptyText = when {
                // While loading, the empty text stays blank so no "no deals" message flashes
                // before data arrives.
                load.loading -> ""
                load.rows.isEmpty() -> "لا توجد عروض برق بعد."
                else -> "لا يوجد عرض بهذا الفلتر."
            }
        ) { deal ->
            val product = productByCode[deal.productCode.uppercase()]
            // A deal whose code matches no product shows its raw code and a regular price of 0.
            HrRow(
                title = product?.arabicName?.ifBlank { deal.productCode } ?: deal.productCode,
                subtitle = "${deal.price.pMoney()} بدل ${(product?.retailPrice ?: 0.0).pMoney()} • بِيع ${deal.sold.pQty()} من ${deal.quantity.pQty()}",
                amount = "${storeWhen(deal.startsAt)} ← ${storeWhen(deal.endsAt)}",
                status = deal.state,
                leadingIcon = Icons.Filled.Bolt,
                onClick = if (canManage) remember(deal) { { editing = deal } } else null
            )
        }
    }
    if (creating || editing != null) {
        val old = editing
        // Stored instants are shifted into the device zone, so the editor shows the deal's local
        // start and end times.
        val start = old?.let { parseWhen(it.startsAt)?.atZoneSameInstant(ZoneId.systemDefault()) }
        val end = old?.let { parseWhen(it.endsAt)?.atZoneSameInstant(ZoneId.systemDefault()) }
        // Keying on `old` resets every field when a different deal is opened. `error` below has no
        // key, so it survives switching deals.
        var productCode by remember(old) { mutableStateOf(old?.productCode ?: "") }
        var dealPrice by remember(old) { mutableStateOf(old?.price?.let(::hrNum) ?: "") }
        var quantity by remember(old) { mutableStateOf(old?.quantity?.let(::hrNum) ?: "10") }
        var startDate by remember(old) { mutableStateOf(start?.toLocalDate()?.toString() ?: LocalDate.now().toString()) }
        // With seconds and nanos zeroed, `LocalTime.toString` gives "HH:mm", e.g. 09:05.
        var startTime by remember(old) { mutableStateOf(start?.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US)) ?: LocalTime.now().withSecond(0).withNano(0).toString().take(5)) }
        var endDate by remember(old) { mutableStateOf(end?.toLocalDate()?.toString() ?: LocalDate.now().plusDays(1).toString()) }
        // A new deal's end time starts as the initial start time, one day later by the default end
        // date.
        var endTime by remember(old) { mutableStateOf(end?.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US)) ?: startTime) }
        var error by remember { mutableStateOf<String?>(null) }
        val product = productByCode[productCode.uppercase()]
        val regularPrice = product?.retailPrice ?: 0.0
        val parsedDealPrice = dealPrice.toDoubleOrNull() ?: 0.0
        // Uses the same 0.009 threshold as the save check, so the warning appears exactly when
        // saving would be refused for a missing regular price.
        val discountBadge = if (parsedDealPrice > 0 && regularPrice <= 0.009) "سعر السوق = 0.00" else ""
        AccountingWindow(
            title = if (old == null) "عرض برق جديد" else "تعديل عرض البرق",
            onDismiss = { editing = null; creating = false },
            actionText = "حفظ العرض",
            saving = false,
            onConfirm = {
                val code = productCode.trim()
                val price = dealPrice.trim().toBigDecimalOrNull()
                val qty = quantity.trim().toBigDecimalOrNull()
                val starts = runCatching { LocalDate.parse(startDate).atTime(LocalTime.parse(startTime)).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC) }.getOrNull()
                val ends = runCatching { LocalDate.parse(endDate).atTime(LocalTime.parse(endTime)).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC) }.getOrNull()
                when {
                    price == null || price <= BigDecimal.ZERO -> error = "سعر العرض يجب أن يكون أكبر من صفر"
                    // Checks run in order and only the first failure is shown. With a regular
                    // price of 100, a price of 100 fails here; with a regular price of 0 and a
                    // price of 50, the next line fails instead.
                    regularPrice > 0 && price.toDouble() >= regularPrice -> error = "سعر العرض يجب أن يكون أقل من سعر البيع"
                    price > BigDecimal.ZERO && regularPrice <= 0.009 -> error = "أدخل سعر البيع أولاً ثم أنشئ عرض البرق"
                    qty == null || qty <= BigDecimal.ZERO -> error = "الكمية يجب أن تكون أكبر من صفر"
                    starts == null || ends == null -> error = "أدخل التاريخ YYYY-MM-DD والوقت HH:mm"
                    // Equal start and end are rejected, because the end must be strictly after the
                    // start.
                    !ends.isAfter(starts) -> error = "النهاية يجب أن تكون بعد البداية"
                    else -> {
                        error = null
                        // The request and the follow-up reload run inside one suspend block passed
                        // to `act`, along with the success message.
                        act({
                            if (old == null) api.post("/lightning-deals", JSONObject().apply {
                                put("productCode", code)
                                put("dealPrice", price.toDouble())
                                put("quantity", qty.toDouble())
                                // ISO_INSTANT writes UTC with a Z suffix. For example, 14:30 local
                                // in a UTC+3 zone is sent as 11:30Z.
                                put("startsAt", DateTimeFormatter.ISO_INSTANT.format(starts))
                                put("endsAt", DateTimeFormatter.ISO_INSTANT.format(ends))
                                put("active", true)
                            })
                            else api.put("/lightning-deals/" + old.id, JSONObject().apply {
                                put("dealPrice", price.toDouble())
                                put("quantity", qty.toDouble())
                                put("startsAt", DateTimeFormatter.ISO_INSTANT.format(starts))
                                put("endsAt", DateTimeFormatter.ISO_INSTANT.format(ends))
                                put("active", old.active)
                            })
                            // These lines come after the request in the same block, so if the
                            // request throws, the window stays open and the list is not reloaded.
                            load.reload(); editing = null; creating = false
                        }, "تم حفظ العرض") {}
                    }
                }
            },
        ) {
            // The combo lists catalogue codes but accepts free text, and `product` is looked up
            // again from whatever was typed.
            PurchCombo("المنتج", productCode, { productCode = it }, products.map { it.code }, placeholder = "اختر أو اكتب الرمز")
            if (product != null) {
                // The read-only regular price appears only once the typed code matches a catalogue
                // product.
                DarkText("سعر البيع", "${product.retailPrice.pMoney()} — سعر العرض يجب أن يكون أقل منه", readOnly = true)
            }
            if (discountBadge.isNotBlank()) {
                Text(
                    "لا يمكن إنشاء عرض البرق قبل إدخال سعر البيع",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
                )
            }
            // Prices and quantities are kept as raw text, and are only parsed into BigDecimal at
            // save time.
            DarkText("سعر العرض", dealPrice, { dealPrice = it }, keyboardType = KeyboardType.Decimal)
            DarkText("الكمية المخصصة", quantity, { quantity = it }, keyboardType = KeyboardType.Decimal)
            // Dates and times are parsed with `LocalDate.parse` and `LocalTime.parse`, which
            // expect the formats given in these hints.
            DarkText("تاريخ البداية", startDate, { startDate = it }, "YYYY-MM-DD")
            DarkText("وقت البداية", startTime, { startTime = it }, "HH:mm")
            DarkText("تاريخ النهاية", endDate, { endDate = it }, "YYYY-MM-DD")
            DarkText("وقت النهاية", endTime, { endTime = it }, "HH:mm")
            // Only validation messages set here are shown inline.
            error?.let { DarkInlineError(it) }
        }
    }
}

/*
 * Builds the form for a store flash deal (product, price, quantity and duration), then checks it
 * and submits it. Every field is a MutableState owned by the caller. Small read and write helpers
 * wrap each state access, so the composables and saveDeal work on the same state objects.
 * storeDealsFields lays out two sections: the product section fills the code, price and quantity
 * states, and the duration section gets the date and time states plus the saving callbacks.
 * saveDeal stops at the first failed check by writing a message to the error state, or else sends
 * a JSON body through act.
 */
/**
 * Each helper below only reads or writes the value of the state passed in, so a write is seen by
 * every composable reading that same state object.
 */


private fun readEditing(editing: MutableState<Deal?>): Deal? = editing.value

private fun writeEditing(editing: MutableState<Deal?>, value: Deal?) {
  editing.value = value
}

private fun writeCreating(creating: MutableState<Boolean>, value: Boolean) {
  creating.value = value
}

private fun readCreating(creating: MutableState<Boolean>): Boolean = creating.value

private fun startEditingDeal(deal: Deal, editing: MutableState<Deal?>) {
  writeEditing(editing, deal)
}

private fun readProductCode(productCode: MutableState<String>): String = productCode.value

private fun writeProductCode(productCode: MutableState<String>, value: String) {
  productCode.value = value
}

private fun readPrice(price: MutableState<String>): String = price.value

private fun writePrice(price: MutableState<String>, value: String) {
  price.value = value
}

private fun readQuantity(quantity: MutableState<String>): String = quantity.value

private fun writeQuantity(quantity: MutableState<String>, value: String) {
  quantity.value = value
}

private fun readStartDate(startDate: MutableState<String>): String = startDate.value

private fun writeStartDate(startDate: MutableState<String>, value: String) {
  startDate.value = value
}

private fun readStartTime(startTime: MutableState<String>): String = startTime.value

private fun writeStartTime(startTime: MutableState<String>, value: String) {
  startTime.value = value
}

private fun readEndDate(endDate: MutableState<String>): String = endDate.value

private fun writeEndDate(endDate: MutableState<String>, value: String) {
  endDate.value = value
}

private fun readEndTime(endTime: MutableState<String>): String = endTime.value

private fun writeEndTime(endTime: MutableState<String>, value: String) {
  endTime.value = value
}

private fun readError(error: MutableState<String>): String = error.value

private fun writeError(error: MutableState<String>, value: String) {
  error.value = value
}

/**
 * dp and regular arrive already parsed, so prices are compared here without reading the price
 * text. source is the deal being edited, or null when a new one is made.
 */
private fun saveDeal(
  dp: Double,
  regular: Double,
  source: Deal?,
  act: (task: suspend () -> Unit, okMessage: String, onSuccess: () -> Unit) -> Unit,
  quantity: MutableState<String>,
  startDate: MutableState<String>,
  startTime: MutableState<String>,
  endDate: MutableState<String>,
  endTime: MutableState<String>,
  productCode: MutableState<String>,
  error: MutableState<String>,
  api: StoreAdminApi,
  load: StoreLoad<*>,
  editing: MutableState<Deal?>,
  creating: MutableState<Boolean>,
) {
  // Empty or unparseable quantity text becomes 0.0, which the quantity check below rejects.
  val qty: Double = readQuantity(quantity).toDoubleOrNull() ?: 0.0
  val startIso: String = isoAt(readStartDate(startDate), readStartTime(startTime))
  val endIso: String = isoAt(readEndDate(endDate), readEndTime(endTime))
  // Checks run in a fixed order (product, price, quantity, dates), and only the first failure's
  // message is written.
  if (readProductCode(productCode).isBlank() == true) {
    writeError(error, "اختر المنتج.")
    return
  }
  // A regular price of zero or less skips the comparison, so only a positive deal price is needed.
  // With regular 50, a deal price of 50 is rejected and 49.99 passes.
  if (dp <= 0.0 || (regular > 0.0 && dp >= regular)) {
    writeError(error, "سعر العرض أقل من السعر العادي.")
    return
  }
  if (qty <= 0.0) {
    writeError(error, "كمية العرض أكبر من صفر.")
    return
  }
  // ISO timestamps sort chronologically as plain strings.
  if (startIso.isBlank() == true || endIso.isBlank() == true || endIso.compareTo(startIso) <= 0) {
    writeError(error, "نهاية العرض بعد بدايته.")
    return
  }
  val body: JSONObject = JSONObject()
    .put("productCode", readProductCode(productCode))
    .put("dealPrice", dp)
    .put("quantity", qty)
    .put("startsAt", startIso)
    .put("endsAt", endIso)
  // Only an edited deal carries its id in the body; a new deal's body has none.
  if (source != null) {
    body.put("dealId", source.id)
  }
  act(
    { api.saveDeal(body) },
    "حُفظ عرض البرق.",
    {
      // Runs only through act's success callback: both editing states are reset and the list is
      // reloaded.
      writeEditing(editing, null)
      writeCreating(creating, false)
      load.reload()
    },
  )
}

@Composable
private fun storeDealsProductPrice(
  products: List<Product>,
  productCode: MutableState<String>,
  price: MutableState<String>,
  regular: Double,
  dp: Double,
  quantity: MutableState<String>,
) {
  // The pick handler is remembered per state pair, so the field keeps one lambda across
  // recompositions. Picking a product never overwrites a price already typed.
  StoreProductField(
    products = products,
    selectedCode = readProductCode(productCode),
    onPick = remember(productCode, price) { { item: Product ->
      writeProductCode(productCode, item.code)
      // Suggest 20% off the retail price when no deal price has been entered yet.
      if (readPrice(price).isBlank() == true) {
        // Rounds to cents. Retail 19.99 times 0.8 gives 15.992, times 100 is 1599.2, which rounds
        // to 1599 and divides back to 15.99.
        writePrice(price, hrNum(Math.round(item.retailPrice * 0.8 * 100.0) / 100.0))
      }
    } },
  )
  AmountField(
    label = "سعر العرض",
    value = readPrice(price),
    onChange = remember(price) { { v: String -> writePrice(price, v) } },
    modifier = Modifier.fillMaxWidth(),
  )
  // Shown only under the same price rule that saveDeal enforces. Regular 50 and deal 40 give 1 -
  // 0.8 = 0.2, shown as 20%.
  if (regular > 0.0 && dp > 0.0 && dp < regular) {
    Text(
      "خصم ${hrNum(Math.round((1.0 - dp / regular) * 100.0).toDouble())}% من ${pMoney(regular)}",
      color = PurchaseInk,
      fontSize = 13.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
  AmountField(
    label = "كمية العرض",
    value = readQuantity(quantity),
    onChange = remember(quantity) { { v: String -> writeQuantity(quantity, v) } },
    modifier = Modifier.fillMaxWidth(),
  )
}

/**
 * regular and dp are passed in already parsed and are reused by the discount label. The states,
 * callbacks and api flow unchanged into the two sections.
 */
@Composable
private fun ColumnScope.storeDealsFields(
  products: List<Product>,
  productCode: MutableState<String>,
  price: MutableState<String>,
  regular: Double,
  dp: Double,
  quantity: MutableState<String>,
  startDate: MutableState<String>,
  startTime: MutableState<String>,
  endDate: MutableState<String>,
  endTime: MutableState<String>,
  source: Deal?,
  act: (task: suspend () -> Unit, okMessage: String, onSuccess: () -> Unit) -> Unit,
  api: StoreAdminApi,
  load: StoreLoad<*>,
  error: MutableState<String>,
  editing: MutableState<Deal?>,
) {
  AccountingSection(
    title = "المنتج والسعر",
    content = { storeDealsProductPrice(products, productCode, price, regular, dp, quantity) },
  )
  // Only this section receives act, api, load, error and editing, the inputs that saving a deal
  // needs.
  AccountingSection(
    title = "المدة",
    content = { StoreDealsAccountingSection(source, startDate, startTime, endDate, endTime, error, api, act, load, editing) },
  )
}

/*
 * Builds a Compose section for a column, editing a deal's start and end dates and times held as
 * strings in caller-owned MutableState values. Stopping the deal goes through the passed act
 * wrapper, with a message and a follow-up that clears editing and reloads.
 */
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
    load: StoreLoad<*>,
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

/*
 * Lists store messages loaded from the "/messages" endpoint, filters them by kind, opens a detail
 * dialog that can republish a message, and shows a form that posts a new one. StoreMessagesPage
 * holds all the state. messageForm holds none: it only renders fields and passes edits back
 * through callbacks. Both server calls go through the caller's act callback. Each completion block
 * closes its dialog and then reloads the list so it matches the server.
 */
@Composable
private fun StoreMessagesPage(api: StoreAdminApi, canManage: Boolean, act: (suspend () -> Unit, String, () -> Unit) -> Unit) {
    val load = rememberStoreLoad("messages") { objects(api.array("/messages")) }
    var creating by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf<JSONObject?>(null) }
    // Any kind missing from this map falls back to "إعلان" in the chips, the filter and the badge.
    // For example, a kind "promo" is listed and filtered as an announcement.
    val kindLabel = mapOf("announcement" to "إعلان", "offer" to "عرض", "news" to "خبر", "order" to "طلب")
    val audienceLabel = mapOf("all" to "الجميع", "registered" to "المسجّلون", "guest" to "الزوار", "customer" to "عميل محدد")
    // شريط التصنيف (الكل/إعلان/عرض/خبر/طلب) يصفّي حسب نوع الرسالة.
    var chip by remember { mutableStateOf("الكل") }
    val rows = load.rows
    // The chips are rebuilt only when rows changes. The filter on the next line runs on every
    // recomposition, so picking a chip applies at once. Both lines must use the same fallback
    // label, or some rows would match no chip.
    val chips = remember(rows) { hrChips(load.rows) { kindLabel[it.str("kind")] ?: "إعلان" } }
    val shown = rows.filter { hrChipMatches(chip, kindLabel[it.str("kind")] ?: "إعلان") }
    Column(Modifier.fillMaxSize()) {
        StoreLoadState(load)
        // The status arguments are blank because this header serves only as the kind filter and
        // the add button. When canManage is false, onAdd is null, so no create action is passed.
        HrListHeader(query = "", onQueryChange = {}, hint = "", chips = chips, selectedChip = hrChipLabel(chips, chip), onChipSelected = { chip = hrChipKey(it) }, onAdd = if (canManage) ({ creating = true }) else null, addLabel = "رسالة")
        // Rows are keyed by messageId. The empty text stays blank while loading so "no messages"
        // does not show before the data arrives.
        HrList(shown, { it.str("messageId") }, if (load.loading) "" else "لا توجد رسائل مرسلة بعد.", { }) { m ->
            HrRow(
                title = m.str("title"),
                subtitle = m.str("body"),
                meta = "${audienceLabel[m.str("audience")] ?: "الجميع"}${if (m.str("city").isBlank()) "" else " • ${m.str("city")}"} • ${storeWhen(m.str("createdAt"))}",
                status = kindLabel[m.str("kind")] ?: "إعلان",
                leadingIcon = Icons.Default.Campaign,
            ) { opened = m }
        }
    }
    // The dialog exists only while opened is non-null, and every dismiss path sets it back to
    // null. For expiresAt, take(10) keeps the first ten characters of the timestamp, which is its
    // yyyy-mm-dd date part.
    opened?.let { m ->
        AlertDialog(
            onDismissRequest = { opened = null },
            title = { Text(m.str("title")) },
            text = { Text(m.str("body") + if (m.str("expiresAt").isBlank()) "" else "\n\nتنتهي: ${m.str("expiresAt").take(10)}") },
            confirmButton = { TextButton(onClick = { opened = null }) { Text("إغلاق") } },
            dismissButton = {
                if (canManage) TextButton(onClick = {
                    act({ api.post("/messages/${m.str("messageId")}/send", JSONObject()) }, "تم نشر الرسالة") {
                        // The dialog is closed before reload so it does not keep showing the
                        // message that was just sent.
                        opened = null
                        load.reload()
                    }
                }) { Text("نشر الآن") }
            },
        )
    }
    // These remembered values live inside the if block. When creating turns false they leave the
    // composition, so the next form opens empty with the default kind, action and audience.
    if (creating) {
        var title by remember { mutableStateOf("") }
        var body by remember { mutableStateOf("") }
        var kind by remember { mutableStateOf("announcement") }
        var target by remember { mutableStateOf("") }
        var action by remember { mutableStateOf("none") }
        var audience by remember { mutableStateOf("all") }
        var city by remember { mutableStateOf("") }
        var image by remember { mutableStateOf("") }
        var expires by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        val actionLabels = mapOf("none" to "بدون", "deals" to "صفحة العروض", "product" to "منتج", "category" to "قسم", "url" to "رابط")
        AccountingWindow("رسالة للمستخدمين", { creating = false }, "إرسال الرسالة", saving = false, onConfirm = {
            error = when {
                title.isBlank() -> "title_required"
                body.isBlank() -> "body_required"
                else -> null
            }
            if (error == null) {
                act({
                    // Every field is posted even when empty, and expires is sent exactly as typed.
                    api.post("/messages", JSONObject().put("title", title).put("body", body).put("kind", kind).put("image", image).put("actionType", action).put("actionTarget", target).put("audience", audience).put("city", city).put("expiresAt", expires))
                }, "تم إرسال الرسالة") {
                    creating = false
                    load.reload()
                }
            }
        }) {
            // Changing the action clears target, so a product id is not carried over as a URL.
            // Changing the audience clears city in the same way.
            messageForm(kindLabels = kindLabel, kind = kind, onKind = { kind = it }, title = title, onTitle = { title = it }, body = body, onBody = { body = it }, image = image, onImage = { image = it }, actionLabels = actionLabels, action = action, onAction = { action = it; target = "" }, target = target, onTarget = { target = it }, audienceLabels = audienceLabel, audience = audience, onAudience = { audience = it; city = "" }, city = city, onCity = { city = it }, expires = expires, onExpires = { expires = it }, error = error, onError = { error = null })
        }
    }
}

/** نموذج الرسالة. */
@Composable
private fun ColumnScope.messageForm(
    kindLabels: Map<String, String>, kind: String, onKind: (String) -> Unit,
    title: String, onTitle: (String) -> Unit, body: String, onBody: (String) -> Unit,
    image: String, onImage: (String) -> Unit,
    actionLabels: Map<String, String>, action: String, onAction: (String) -> Unit, target: String, onTarget: (String) -> Unit,
    audienceLabels: Map<String, String>, audience: String, onAudience: (String) -> Unit, city: String, onCity: (String) -> Unit,
    expires: String, onExpires: (String) -> Unit, error: String?, onError: () -> Unit,
) {
    // The sections render top to bottom. A field shows an error only when error equals that
    // field's code.
    AccountingSection("النوع") { ChipGroup(kindLabels, kind, onKind) }
    AccountingSection("المحتوى") {
        AccountingTextField(title, onTitle, "العنوان", error = if (error == "title_required") "العنوان مطلوب" else null)
        AccountingTextField(body, onBody, "النص", singleLine = false, error = if (error == "body_required") "النص مطلوب" else null)
        AccountingTextField(image, onImage, "رابط صورة اختياري")
    }
    AccountingSection("الإجراء عند الضغط") {
        ChipGroup(actionLabels, action, onAction)
        // Only product and category get a picker and url gets a free text field. "none" and
        // "deals" show no target input.
        if (action == "product") TargetPicker("product", target, onTarget)
        if (action == "category") TargetPicker("category", target, onTarget)
        if (action == "url") AccountingTextField(target, onTarget, "الرابط الخارجي", error = if (error == "invalid_store_url") "رابط غير مسموح" else null)
    }
    AccountingSection("الجمهور") {
        ChipGroup(audienceLabels, audience, onAudience)
        // The client picker appears only for the customer audience, and its value is kept in city.
        if (audience == "customer") PartnerPicker("clients", city, onCity)
    }
    AccountingSection("متقدم") {
        // The expiry date is optional free text in the yyyy-mm-dd form shown in the label.
        AccountingTextField(expires, onExpires, "ينتهي في — yyyy-mm-dd (اختياري)", error = if (error == "invalid_expires_at") "تاريخ غير صالح" else null)
    }
}

/*
 * Keeps the opened message and the create-form flag in Compose state, and passes deletes and sends
 * through a caller-supplied act function. Act takes a suspending API call, a confirmation text and
 * a completion callback. The callbacks here clear the opened message or close the form, then
 * reload the StoreLoad.
 */
// Helpers of the messages page: opening a message, deleting it, and sending a new one.

private fun openMessage(m: JSONObject, opened: MutableState<JSONObject?>) { opened.value = m }

/**
 * The deleted message no longer exists, so it is cleared from the open view before the reload.
 */
private fun afterDelete(load: StoreLoad<*>, opened: MutableState<JSONObject?>) { opened.value = null; load.reload() }

private fun deleteMessage(act: (suspend () -> Unit, String, () -> Unit) -> Unit, api: StoreAdminApi, m: JSONObject, load: StoreLoad<*>, opened: MutableState<JSONObject?>) {
    act({ api.deleteMessage(m) }, "حُذفت الرسالة.") { afterDelete(load, opened) }
}

private fun afterSend(load: StoreLoad<*>, creating: MutableState<Boolean>) { creating.value = false; load.reload() }

// Validates the form, then sends the message; actions that point somewhere need a target.
private fun sendMessage(
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    title: MutableState<String>, error: MutableState<String>, body: MutableState<String>,
    action: MutableState<String>, target: MutableState<String>, kind: MutableState<String>,
    image: MutableState<String>, audience: MutableState<String>, city: MutableState<String>,
    expires: MutableState<String>, api: StoreAdminApi, load: StoreLoad<*>, creating: MutableState<Boolean>
) {
    // Checks stop at the first failure, so only one error shows; a title of "A " trims to length 1
    // and is rejected.
    if (title.value.trim().length < 2) {
        error.value = "اكتب عنوان الرسالة."
    } else if (body.value.isBlank()) {
        error.value = "اكتب نص الرسالة."
    } else if (setOf("product", "category", "url").contains(action.value) && target.value.isBlank()) {
        // Only product, category and url actions require a target; any other action may leave it
        // blank.
        error.value = "اكتب الوجهة."
    } else {
        // Title, body, imageUrl, target and city are trimmed, while kind, action, audience and
        // expiresAt are sent as they are, and customerId is always empty.
        val json = JSONObject()
            .put("title", title.value.trim())
            .put("body", body.value.trim())
            .put("kind", kind.value)
            .put("imageUrl", image.value.trim())
            .put("action", action.value)
            .put("target", target.value.trim())
            .put("audience", audience.value).put("customerId", "")
            .put("city", city.value.trim())
            .put("expiresAt", expires.value)
        act({ api.sendMessage(json) }, "أُرسلت الرسالة.") { afterSend(load, creating) }
    }
}

/*
 * Builds the store message form in three sections: what the message says, what tapping it opens,
 * and who receives it. Every field reads and writes a MutableState that the caller owns, so the
 * caller keeps the draft and the error text. Choices are shown by label and turned back into keys
 * by a reverse lookup in the same label map.
 */
@Composable
private fun ColumnScope.storeMessageSections(
    kindLabel: Map<String, String>,
    kindState: MutableState<String>,
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    imageState: MutableState<String>,
    actionLabel: Map<String, String>,
    actionState: MutableState<String>,
    targetState: MutableState<String>,
    audienceLabel: Map<String, String>,
    audienceState: MutableState<String>,
    cityState: MutableState<String>,
    expiresState: MutableState<String>,
    errorState: MutableState<String>
) {
    AccountingSection("الرسالة") {
        // Only the first three labels of kindLabel are offered, in the map's iteration order. The
        // lookup below throws if no entry carries the picked label. If two keys share a label, the
        // first one wins.
        HrChoice("النوع", kindLabel.values.take(3).toList(), kindLabel[kindState.value] ?: "إعلان") { label ->
            kindState.value = kindLabel.entries.first { it.value == label }.key
        }
        HrTextField("العنوان", titleState.value, { titleState.value = it })
        HrTextField("النص", bodyState.value, { bodyState.value = it }, singleLine = false)
        HrTextField("رابط صورة (اختياري)", imageState.value, { imageState.value = it })
    }
    AccountingSection("عند الضغط عليها") {
        HrChoice("تفتح", actionLabel.values.toList(), actionLabel[actionState.value] ?: "بدون") { label ->
            actionState.value = actionLabel.entries.first { it.value == label }.key
        }
        // A target field is shown only for these three actions. Any other action shows none, but
        // targetState keeps its earlier value.
        when (actionState.value) {
            "product" -> HrTextField("كود المنتج", targetState.value, { targetState.value = it })
            "url" -> HrTextField("الرابط https://", targetState.value, { targetState.value = it })
            "category" -> HrTextField("اسم القسم", targetState.value, { targetState.value = it })
        }
    }
    AccountingSection("لمن") {
        // Works the same way as the kind choice: three labels are offered, with a fallback when
        // the current key has no label.
        HrChoice("الجمهور", audienceLabel.values.take(3).toList(), audienceLabel[audienceState.value] ?: "الجميع") { label ->
            audienceState.value = audienceLabel.entries.first { it.value == label }.key
        }
        HrTextField("مدينة محددة (اختياري)", cityState.value, { cityState.value = it })
        PurchaseDateField("تنتهي في (اختياري)", expiresState.value, { expiresState.value = it })
        // errorState is only displayed here and is never set in this function.
        HrError(errorState.value)
    }
}

/*
 * Loads the store's reviews, sorts them by their createdAt string in descending order, and shows
 * them in an HrList filtered by a rating chip. The load result feeds three derived values: the
 * chip set, the filtered rows and an overall average. Tapping a row sets deleting. The
 * confirmation dialog then runs deleteReview through act, which on success clears deleting and
 * reloads the list.
 */
// Review list with a star-rating filter; managers can delete a review after confirming.
@Composable
private fun StoreReviewsPage(api: StoreAdminApi, products: List<Product>, canManage: Boolean, act: (suspend () -> Unit, String, () -> Unit) -> Unit) {
    val load = rememberStoreLoad("reviews") { api.array("/reviews").objects().sortedByDescending { it.optString("createdAt") } }
    // Keys are uppercased with Locale.ROOT so the lookup in each row, which uppercases the same
    // way, ignores case. A blank Arabic name falls back to the code. If codes repeat, associate
    // keeps the last product.
    val names = remember(products) { products.associate { it.code.uppercase(Locale.ROOT) to it.arabicName.ifBlank { it.code } } }
    var chip by remember { mutableStateOf("الكل") }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    // Chip labels and the filter on the next line must build the same string from the rating. A
    // missing rating reads as 0 and gives its own chip.
    val chips = remember(load.rows) { hrChips(load.rows) { "${it.optInt("rating")} نجوم" } }
    val shown = load.rows.filter { hrChipMatches(chip, "${it.optInt("rating")} نجوم") }
    // The empty check avoids the NaN that averaging an empty list would give. The average uses
    // unclamped ratings, e.g. 5, 4 and 3 give 4.0.
    val average = if (load.rows.isEmpty()) 0.0 else load.rows.map { it.optInt("rating") }.average()
    Column(Modifier.fillMaxSize()) {
        StoreLoadState(load)
        HrListHeader("", { }, "", chips, hrChipLabel(chips, chip), { chip = hrChipKey(it) }, null)
        HrList(shown, { it.str("reviewId") }, if (load.loading) "" else "لا توجد مراجعات بعد.", {
            // Locale.US keeps a dot as the decimal separator, e.g. "4.0".
            if (load.rows.isNotEmpty()) item("avg") { Text("${load.rows.size.hrInt()} مراجعة • المتوسط ${String.format(Locale.US, "%.1f", average)} من 5", Modifier.padding(horizontal = 4.dp), color = getPurchaseMuted(), fontSize = 12.sp) }
        }) { rating ->
            val score = rating.optInt("rating").coerceIn(0, 5)
            // The score is clamped, so 7 draws ★★★★★ and 3 draws ★★★☆☆. Only managers get a tap
            // action.
            HrRow(names[rating.str("productCode").uppercase(Locale.ROOT)] ?: rating.str("productCode"), "${"★".repeat(score)}${"☆".repeat(5 - score)} • ${rating.str("displayName")}", rating.str("comment"), null, storeWhen(rating.str("createdAt")), null, null, Icons.Default.StarRate, if (canManage) ({ deleting = rating }) else null)
        }
    }
    // The dialog stays open until act's success callback clears deleting. The quoted comment is
    // cut to 160 characters.
    deleting?.let { rating -> AlertDialog(onDismissRequest = { deleting = null }, confirmButton = { TextButton(onClick = { act({ deleteReview(api, rating) }, "حُذفت المراجعة.") { deleting = null; load.reload() } }) { Text(deleteConfirmLabel()) } }, dismissButton = { TextButton(onClick = { deleting = null }) { Text(deleteDismissLabel()) } }, title = { Text(deleteTitleLabel()) }, text = { Text("«${rating.str("comment").take(160)}»\n\nتُحذف من صفحة المنتج في المتجر. استخدمها للمراجعات المسيئة فقط.") }) }
}

/*
 * Renders a store admin page that lists customer product questions and lets a manager answer them.
 * Rows come from the store load, and chips come from each question's state, which filters what is
 * shown. Tapping a row stores it in local state. That opens a window whose save action and answer
 * section share the same answer text and the `act` runner, and both can clear the selection.
 */
// This part shows the store questions page: it loads the questions, builds the
// product-name lookup, filters the list by the selected chip, and opens an answer panel.
@Composable
private fun StoreQuestionsPage(
    api: StoreAdminApi,
    products: List<Product>,
    canManage: Boolean,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
) {
    val load = rememberStoreLoad("questions") {
        // Unanswered questions sort first because false orders before true, and within each group
        // the askedAt strings are compared as text, newest first.
        objects(api.array("/questions")).sortedWith(compareBy<JSONObject> { str(it, "answer").isNotBlank() }.thenByDescending { str(it, "askedAt") })
    }
    // Product code (upper case) to the Arabic name, falling back to the code itself.
    val names = remember(products) { products.associate { it.code.uppercase() to it.arabicName.ifBlank { it.code } } }
    // The chip starts at the key that the chip helpers treat as the match-all option.
    var chip by remember { mutableStateOf("الكل") }
    val openedState = remember { mutableStateOf<JSONObject?>(null) }
    var opened by openedState
    // Chip counts are rebuilt only when the loaded rows change, while the filtered list below is
    // recomputed on every recomposition.
    val chips = remember(load.rows) { hrChips(load.rows, ::questionState) }
    val shown = load.rows.filter { hrChipMatches(chip, questionState(it)) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        StoreLoadState(load)
        HrListHeader("", {}, "", chips, hrChipLabel(chips, chip), { chip = hrChipKey(it) }, null)
        // Rows are keyed by questionId, and the empty message is blank while loading so it cannot
        // appear before data arrives. A row's last line shows the answer when one exists,
        // otherwise the asked time.
        HrList(shown, { str(it, "questionId") }, if (load.loading) "" else "لا توجد أسئلة بعد.") { q ->
            HrRow(str(q, "question"), (names[str(q, "productCode").uppercase()] ?: str(q, "productCode")) + " • " + str(q, "displayName"), str(q, "answer").ifBlank { "" }.let { if (it.isBlank()) storeWhen(str(q, "askedAt")) else "الرد: $it" }, status = questionState(q), leadingIcon = Icons.Default.HelpOutline) { opened = q }
        }
    }
    // The answer window exists only while a question is selected, and setting opened to null
    // removes it.
    opened?.let { q ->
        val answer = remember(q) { mutableStateOf(str(q, "answer")) }
        val answerAfter = remember { mutableStateOf("") }
        // Saving is enabled only when canManage is true, and it receives a callback that clears
        // the selection.
        AccountingWindow("سؤال عن ${names[str(q, "productCode").uppercase()] ?: str(q, "productCode")}", { opened = null }, "حفظ الرد", false, { if (canManage) onSaveAnswer(act, answer, answerAfter, api, q, load, openedState) else opened = null }) {
            AccountingSection("السؤال") { Text(str(q, "question"), color = PurchaseInk, fontSize = 15.sp); Text("${str(q, "displayName")} • ${storeWhen(str(q, "askedAt"))}", color = PurchaseMuted, fontSize = 12.sp) }
            AccountingSection("الرد") { answerSection(answer, canManage, act, api, q, load, answerAfter, openedState) }
        }
    }
}

/*
 * Handles answering and deleting customer questions on a store admin screen, and labels return
 * statuses. Small helpers read and write the Compose MutableState holders for the filter chip, the
 * opened question, the answer draft and the error text. Save and delete both go through a
 * caller-supplied act function, which receives a suspend API call, a success message and a
 * follow-up. The follow-up closes the opened question and reloads the data through StoreLoad.
 */
private fun chipValue(chip: MutableState<String>): String {
    return chip.value
}

private fun setChip(chip: MutableState<String>, s: String) {
    chip.value = s
}

private fun openedValue(opened: MutableState<JSONObject?>): JSONObject? {
    return opened.value
}

private fun setOpened(opened: MutableState<JSONObject?>, q: JSONObject?) {
    opened.value = q
}

// Status label of a question: awaiting a reply while the answer is blank, answered otherwise.
private fun questionState(q: JSONObject): String {
    return if (str(q, "answer").isBlank()) "بانتظار الرد" else "مُجاب"
}

private fun openQuestion(q: JSONObject, opened: MutableState<JSONObject?>): Unit {
    setOpened(opened, q)
}

private fun answerValue(answer: MutableState<String>): String {
    return answer.value
}

private fun setAnswer(answer: MutableState<String>, s: String) {
    answer.value = s
}

private fun errorValue(error: MutableState<String>): String {
    return error.value
}

private fun setError(error: MutableState<String>, s: String) {
    error.value = s
}

/**
 * Validates before any network call is made. A blank or one-character answer sets the error text
 * and stops there. For example, " a " trims to "a", which has length 1 and is rejected. A valid
 * answer is sent untrimmed, keyed by the question's id.
 */
private fun onSaveAnswer(
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    answer: MutableState<String>,
    error: MutableState<String>,
    api: StoreAdminApi,
    q: JSONObject,
    load: StoreLoad<*>,
    opened: MutableState<JSONObject?>
) {
    if (answerValue(answer).trim().length < 2) {
        setError(error, "اكتب الرد.")
    } else {
        act(
            { api.updateQuestion(str(q, "questionId"), mapOf("answer" to answerValue(answer))) }, "حُفظ الرد ونُشر في صفحة المنتج.",
            { afterSave(load, opened) })
    }
}

/**
 * Clears the opened question so its detail view closes, then asks StoreLoad<*> to reload the list.
 */
private fun afterSave(load: StoreLoad<*>, opened: MutableState<JSONObject?>): Unit {
    setOpened(opened, null)
    load.reload()
}

@Composable
private fun ColumnScope.answerSection(
    answer: MutableState<String>,
    canManage: Boolean,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    q: JSONObject,
    load: StoreLoad<*>,
    error: MutableState<String>,
    opened: MutableState<JSONObject?>
) {
    HrTextField(
        "الرد (يظهر للجميع في صفحة المنتج)",
        answerValue(answer),
        // Only a manager's typing is taken, so for others the field stays as loaded.
        { if (canManage) setAnswer(answer, it) },
        singleLine = false,
    )
    HrError(errorValue(error))
    // The delete button appears only when canManage is true, and without it typing in the answer field above
    // is ignored.
    if (canManage) {
        // The remembered delete lambda is rebuilt only when act, api, q or load changes.
        val onDelete = remember(act, api, q, load) {
            { confirmDelete(act, api, q, load, opened) }
        }
        HrDeleteButton(onDelete)
    }
}

private fun confirmDelete(
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    q: JSONObject,
    load: StoreLoad<*>,
    opened: MutableState<JSONObject?>
) {
    // Hands the delete call, its success message and afterDelete straight to act.
    act({ api.deleteQuestion(str(q, "questionId")) }, "حُذف السؤال.", { afterDelete(load, opened) })
}


/**
 * Any status other than the three listed, including an empty string, gets the under-review label.
 */
private fun returnStatusLabel(s: String): String {
    return when (s) {
        "refunded" -> "تم رد المبلغ"
        "rejected" -> "مرفوض"
        "approved" -> "مقبول — بانتظار الصنف"
        else -> "قيد المراجعة"
    }
}

/*
 * Lists store return requests loaded from "/returns", filters them by a status chip, and opens a
 * decision dialog for the tapped row. The selected return is held in `opened`. The dialog's
 * decision, note and refund fields are remembered per return object, so opening a different return
 * resets them. Confirming sends the decision through the `act` callback, along with a success
 * message and a callback that clears the selection. Users without manage rights, and returns that
 * are neither pending nor approved, get a read-only dialog whose button only closes it.
 */
/*
 * Returns page: loads the return requests, filters them by status chip, lists them,
 * and shows a decision window for the selected return.
 */
@Composable
private fun StoreReturnsPage(
    api: StoreAdminApi,
    canManage: Boolean,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit
) {
    val load = rememberStoreLoad("returns") { api.array("/returns").objects() }
    var chip by remember { mutableStateOf("الكل") }
    var opened by remember { mutableStateOf<JSONObject?>(null) }
    // The chip set is rebuilt only when `load.rows` changes, and its entries are derived from each
    // row's status label.
    val chips = remember(load.rows) { hrChips(load.rows) { returnStatusLabel(it.str("status")) } }
    // Filtering reruns on every recomposition by checking the current chip against each row's
    // status label.
    val shown = load.rows.filter { hrChipMatches(chip, returnStatusLabel(it.str("status"))) }
    Column(Modifier.fillMaxSize()) {
        StoreLoadState(load)
        HrListHeader("", {}, "", chips, hrChipLabel(chips, chip), { chip = hrChipKey(it) }, null)
        // The empty-list text stays blank while loading, so the "no returns" message does not show
        // before data arrives.
        HrList(shown, { it.str("returnId") }, if (load.loading) "" else "لا توجد طلبات إرجاع.") { r ->
            HrRow(
                r.str("customerName").ifBlank { r.str("orderNo") },
                "الطلب ${r.str("orderNo")} • ${r.str("reason")}",
                storeWhen(r.str("createdAt")),
                pMoney(r.optDouble("refundAmount", 0.0)),
                returnStatusLabel(r.str("status")),
                leadingIcon = Icons.Default.AssignmentReturn,
                onClick = { opened = r }
            )
        }
    }
    opened?.let { returnItem ->
        val status = returnItem.str("status")
        // A return without a "lines" array yields an empty list, so the estimate becomes 0.
        val lines = (returnItem.optJSONArray("lines") ?: JSONArray()).objects()
        // For example, lines of 2 × 15.5 and 1 × 4 give an estimate of 35.
        val estimate = lines.sumOf { it.optDouble("quantity", 0.0) * it.optDouble("unitPrice", 0.0) }
        // The default matches the first chip in `decisions`: refunded for an approved return,
        // approved otherwise.
        var decision by remember(returnItem) { mutableStateOf(if (status == "approved") "refunded" else "approved") }
        var note by remember(returnItem) { mutableStateOf(returnItem.str("decisionNote")) }
        // A stored refundAmount is used only when it is above 0. For example, a stored 0 with an
        // estimate of 35 seeds the field with 35 formatted by hrNum.
        var refund by remember(returnItem) { mutableStateOf((returnItem.optDouble("refundAmount", 0.0).takeIf { it > 0 } ?: estimate).let(::hrNum)) }
        val actionable = canManage && status in setOf("pending", "approved")
        // A pending return can be approved or rejected, while an approved return can only move to
        // refunded.
        val decisions = if (status == "pending") listOf("approved" to "قبول", "rejected" to "رفض") else listOf("refunded" to "تم رد المبلغ")
        AccountingWindow(
            title = "إرجاع من الطلب ${returnItem.str("orderNo")}",
            onDismiss = { opened = null },
            actionText = if (actionable) "حفظ القرار" else "إغلاق",
            saving = false,
            onConfirm = {
                if (!actionable) {
                    opened = null
                } else {
                    // An unparsable or negative amount falls back to the lines estimate
                    val amount = refund.trim().toDoubleOrNull()?.takeIf { it >= 0 } ?: estimate
                    // The retry runs inside the suspend block after the post, so the list reloads
                    // only once the decision has been sent.
                    act({ api.post("/returns/decide", JSONObject().put("returnId", returnItem.str("returnId")).put("status", decision).put("decisionNote", note.trim()).put("refundAmount", amount)); load.reload() }, "تم حفظ قرار الإرجاع.", { opened = null })
                }
            }
        ) {
            Text("${returnItem.str("customerName")} • ${returnStatusLabel(status)}")
            lines.forEach { line ->
                Text("${line.str("name")} × ${hrNum(line.optDouble("quantity", 0.0))} • ${pMoney(line.optDouble("unitPrice", 0.0))}")
            }
            // This shows the computed lines total, not the editable refund amount.
            Text(pMoney(estimate))
            if (actionable) {
                decisions.forEach { (key, label) ->
                    FilterChip(selected = decision == key, onClick = { decision = key }, label = { Text(label) })
                }
                OutlinedTextField(value = refund, onValueChange = { refund = it }, label = { Text("مبلغ الرد") })
                OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("ملاحظة") })
            }
        }
    }
}

/*
 * Reads and writes the Compose state behind the store returns page (filter chip, opened return
 * record, decision, note and refund text) and submits a return decision. submitDecision reads the
 * decision, note and refund state into a JSON body. It then hands act a suspend request, a success
 * message and a completion callback that closes the record and reloads.
 */
// State accessors for the store returns page and the handler that submits a return decision.
/**
 * Makes r the opened return; passing null to setOpened closes it instead.
 */
private fun selectOpened(r: JSONObject, opened: MutableState<JSONObject?>) {
    setOpened(opened, r)
}
private fun decisionValue(decision: MutableState<String>): String {
    return decision.value
}
private fun setDecision(decision: MutableState<String>, s: String) {
    decision.value = s
}
private fun noteValue(note: MutableState<String>): String {
    return note.value
}
private fun setNote(note: MutableState<String>, s: String) {
    note.value = s
}
private fun refundValue(refund: MutableState<String>): String {
    return refund.value
}
private fun setRefund(refund: MutableState<String>, s: String) {
    refund.value = s
}
private fun submitDecision(canDecide: Boolean, itemsValue: Double, act: (suspend () -> Unit, String, () -> Unit) -> Unit, opened: MutableState<JSONObject?>, decision: MutableState<String>, note: MutableState<String>, refund: MutableState<String>, api: StoreAdminApi, r: JSONObject, load: StoreLoad<*>) {
    if (!canDecide) {
        setOpened(opened, null)
        return
    }
    // The note is trimmed before sending, while the status is sent exactly as stored.
    val body: JSONObject = JSONObject().put("status", decisionValue(decision)).put("note", noteValue(note).trim())
    // Rejected returns carry no refund; otherwise an unparsable amount falls back to the items' value.
    if (decisionValue(decision) != "rejected") {
        // For example, "12.5" sends 12.5, while "" or "abc" gives null, so itemsValue is sent.
        val refAmount: Double? = refundValue(refund).toDoubleOrNull()
        body.put("refundAmount", if (refAmount != null) refAmount else itemsValue)
    }
    act({
        storeSubmitReturnDecision(api, r.str("id"), body)
    }, "حُفظ قرار الإرجاع.", {
        // Closing and reloading happen only in this callback, which act receives.
        setOpened(opened, null)
        load.reload()
    })
}

/*
 * Renders a store's view of one customer return, read from a JSON record, into a Compose column.
 * The caller passes the parsed record, its item lines, a precomputed item value and the decision
 * options as key/label pairs. The three MutableState holders belong to the caller and are only
 * written here, so the chosen decision, refund text and note survive recomposition and stay
 * readable by the caller.
 */
// Body of the return detail window: customer info, returned lines with their value,
// and either the decision form or the store's earlier reply.
@Composable
private fun ColumnScope.storeReturnsContent(
    canDecide: Boolean,
    r: JSONObject,
    status: String,
    items: List<JSONObject>,
    itemsValue: Double,
    decisions: List<Pair<String, String>>,
    decisionState: MutableState<String>,
    refundState: MutableState<String>,
    noteState: MutableState<String>,
) {
    AccountingSection {
        Text(str(r, "customerName"), color = purchaseInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (str(r, "customerPhone").isNotBlank()) Text(str(r, "customerPhone"), color = purchaseMuted, fontSize = 13.sp)
        Text("السبب: " + str(r, "reason"), color = purchaseInk, fontSize = 13.5.sp)
        if (str(r, "note").isNotBlank()) Text("ملاحظة العميل: " + str(r, "note"), color = purchaseMuted, fontSize = 13.sp)
        // A missing orderTotal shows as 0.0 rather than failing.
        Text("الحالة: " + returnStatusLabel(status) + " • قيمة الطلب " + pMoney(r.optDouble("orderTotal", 0.0)),
            color = purchaseMuted, fontSize = 12.5.sp)
    }

    AccountingSection("الأصناف المرتجعة") {
        items.forEach { line ->
            Row(verticalAlignment = Alignment.Top) {
                Text(str(line, "productName") + " × " + pQty(line.optDouble("quantity", 0.0)),
                    color = purchaseInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The line value is computed here, e.g. quantity 2 at unit price 7.5 gives 15.0;
                // missing fields count as 0.0.
                Text(pMoney(line.optDouble("quantity", 0.0) * line.optDouble("unitPrice", 0.0)),
                    color = purchaseInk, fontSize = 13.sp)
            }
        }
        // itemsValue comes from the caller and is not summed from the lines above, so it can
        // differ from their total.
        Text("قيمة الأصناف " + pMoney(itemsValue), color = purchaseInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

    if (canDecide) {
        AccountingSection("القرار") {
            // Options are shown by label but stored by key; an unknown stored key displays the
            // first option, and an empty decisions list throws. With duplicate labels, picking one
            // stores the first matching key.
            HrChoice(
                "القرار",
                decisions.map { it.second },
                (decisions.firstOrNull { it.first == decisionState.value } ?: decisions.first()).second,
                { picked -> decisionState.value = decisions.first { it.second == picked }.first },
            )
            // Only the exact key "rejected" hides the refund field; refundState keeps its earlier
            // text while hidden.
            if (decisionState.value != "rejected") {
                AmountField("المبلغ المسترد", refundState.value, { refundState.value = it }, Modifier.fillMaxWidth())
            }
            HrTextField("ملاحظة للعميل", noteState.value, { noteState.value = it }, singleLine = false)
        }
    } else if (str(r, "decisionNote").isNotBlank()) {
        AccountingSection("رد المتجر") {
            Text(str(r, "decisionNote"), color = purchaseInk, fontSize = 13.5.sp)
        }
    }
}

/*
 * Defines a helper that always throws and never returns.
 */
// Throws the given throwable as an unchecked T, so callers need not declare it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // T is erased, so this cast is never checked at runtime.
    @Suppress("UNCHECKED_CAST")
    throw thrown as T
}

/*
 * Builds the lazy-list body of a store dashboard from inputs that are already computed. Metric
 * triples become tappable tiles, two per row. Order rows are counted into five fixed status
 * buckets. Up to five open orders are shown as cards, and top items are listed with their quantity
 * and amount. Every tap goes through onOpenPage with a page name, taken either from a metric's
 * third element or fixed as "Orders".
 */
// Lazy list body of the store dashboard: metric rows, order buckets, open orders, top items
// and the empty notice.
private fun LazyListScope.storeDashboardContent(
    metrics: List<Triple<String, String, String>>,
    open: List<StoreOrder>,
    top: List<Triple<String, Double, Double>>,
    orders: StoreLoad<StoreOrder>,
    rows: List<StoreOrder>,
    onOpenPage: (String) -> Unit,
) {
    // chunked(2) pairs the metrics, so five metrics give rows of 2, 2 and 1. The lone tile then
    // takes the full width, because weight(1f) shares the row only among the children that are
    // present. Item keys "m0", "m1" and so on follow the chunk index.
    metrics.chunked(2).forEachIndexed { idx, pair ->
        item(key = "m$idx") {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each triple is read as title, value and target page; tapping the tile sends that
                // page name to onOpenPage.
                pair.forEach { (t, v, page) ->
                    Surface(
                        onClick = { onOpenPage(page) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                            Text(t, color = purchaseMuted, fontSize = 11.5.sp, maxLines = 1)
                            Text(
                                v,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = purchaseInk,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
    item(key = "buckets") {
        PurchaseCard(onClick = { onOpenPage("Orders") }) {
            Text(
                "الطلبات حسب الحالة",
                fontWeight = FontWeight.Bold,
                color = purchaseInk,
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // The bucket names are fixed. A row whose orderBucket result matches none of them
                // is counted nowhere, so the five figures can sum to less than rows.size. For
                // example, statuses mapping to new, new and delivered show 2, 0, 0, 1, 0.
                listOf("new", "preparing", "shipping", "delivered", "cancelled").forEach {
                    HrFigure(bucketLabel(it), hrInt(rows.count { o -> orderBucket(o.status) == it }), Modifier.weight(1f))
                }
            }
        }
    }
    if (open.isNotEmpty()) {
        // The header shows the full open count while only the first five cards follow, so eight
        // open orders show 8 above five cards.
        item(key = "ot") { HrSectionTitle("تحتاج إجراء", hrInt(open.size)) }
        // Lazy list keys must not repeat, so orderNo has to be unique among the cards shown.
        items(open.take(5), key = { "o-${it.orderNo}" }) { o ->
            StoreOrderCard(o) { onOpenPage("Orders") }
        }
    }
    if (top.isNotEmpty()) {
        item(key = "tt") { HrSectionTitle("الأكثر مبيعاً") }
        // All top items are drawn inside one list item, so the whole card is composed at once
        // rather than lazily.
        item(key = "top") {
            PurchaseCard {
                top.forEach { (n, q, m) ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the name whatever width the figures leave, and ellipsis
                        // truncates long names so the quantity and amount stay visible.
                        Text(
                            n,
                            color = purchaseInk,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontSize = 13.5.sp,
                        )
                        Text(
                            "${pQty(q)} • ${pMoney(m)}",
                            color = purchaseMuted,
                            fontSize = 12.5.sp,
                        )
                    }
                }
            }
        }
    }
    // The notice depends only on rows being empty after a load that finished without error. Metric
    // tiles and the bucket card above it still render in that case.
    if (!orders.loading && rows.isEmpty() && orders.error == null) item(key = "empty") {
        Text("لا يوجد طلبات", color = purchaseMuted, modifier = Modifier.padding(8.dp))
    }
}

/*
 * Shows the store's orders as a list that can be searched and filtered. The rows come from
 * rememberStoreLoad, and the search text, status chip, period and opened order are kept in
 * remembered state. The visible list is derived from the loaded rows and all three filters.
 * Tapping a row stores that order in opened, which shows StoreOrderWindow. Closing the window
 * clears opened, and its other callback reloads the rows. canManage and act are passed through to
 * that window unchanged.
 */
// The orders page, with its search box, status chips, period filter and order list.
@Composable
private fun StoreOrdersPage(api: StoreAdminApi, canManage: Boolean, act: (suspend () -> Unit, String, () -> Unit) -> Unit) {
    val load = rememberStoreLoad("orders") { loadOrders(api) }
    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("الكل") }
    var period by remember { mutableStateOf("كل الفترات") }
    var opened by remember { mutableStateOf<StoreOrder?>(null) }
    // Status chips are built from the bucket label of each loaded order, so they are rebuilt only
    // when the rows change.
    val chips = remember(load.rows) { hrChips(load.rows) { bucketLabel(orderBucket(it.status)) } }
    val today = LocalDate.now()
    // The filtered list is recomputed only when the rows, query, status or period change.
    val shown = remember(load.rows, query, status, period) {
        // The trimmed query is matched case-insensitively against order number, customer, phone
        // and city joined by spaces, so one query can span two fields. Orders whose date is null
        // pass only the catch-all period. The seven-day option keeps today and the six days before
        // it: with today the 10th, orders from the 4th onward stay.
        val q = query.trim()
        load.rows.filter { order ->
            val day = localDate(order.createdAt)
            (q.isBlank() || "${order.orderNo} ${order.customer} ${order.phone} ${order.city}".contains(q, true)) &&
                hrChipMatches(status, bucketLabel(orderBucket(order.status))) &&
                when (period) {
                    "اليوم" -> day == today
                    "آخر 7 أيام" -> day != null && !day.isBefore(today.minusDays(6))
                    "هذا الشهر" -> day != null && day.year == today.year && day.month == today.month
                    else -> true
                }
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        StoreLoadState(load)
        // Chip selections are turned back into a key with hrChipKey, so status holds the value
        // hrChipMatches compares against.
        HrListHeader(query, { query = it }, "ابحث برقم الطلب أو العميل أو الجوال", chips, hrChipLabel(chips, status), { status = hrChipKey(it) }, null)
        PurchaseChips(listOf("كل الفترات", "اليوم", "آخر 7 أيام", "هذا الشهر"), period, { period = it }, Modifier.padding(horizontal = 12.dp))
        HrList(
            rows = shown,
            key = { it.orderNo },
            emptyText = if (load.loading) "" else if (load.rows.isEmpty()) "لا توجد طلبات بعد." else "لا يوجد طلب بهذا البحث أو الفلتر.",
            summary = {
                if (shown.isNotEmpty()) {
                    item(key = "sum") {
                        // Cancelled orders count toward the number but not the money: shown orders
                        // of 100, 50 (cancelled) and 20 give 3 orders and 120.
                        val total = shown.filter { orderBucket(it.status) != "cancelled" }.sumOf { it.total }
                        Text("${hrInt(shown.size)} طلب • ${pMoney(total)}", Modifier.padding(horizontal = 4.dp, vertical = 4.dp), color = purchaseMuted, fontSize = 12.sp)
                    }
                }
            },
            content = { order ->
                HrRow(
                    title = order.customer.ifBlank { "عميل" },
                    subtitle = "${order.orderNo} • ${storeWhen(order.createdAt)}",
                    meta = "${deliveryLabel(order.delivery)} • ${paymentLabel(order.payment)}" + if (order.city.isBlank()) "" else " • ${order.city}",
                    amount = pMoney(order.total),
                    status = bucketLabel(orderBucket(order.status)),
                    leadingIcon = Icons.Default.ShoppingBag,
                ) { opened = order }
            },
        )
    }
    // The reload callback lets the window refresh the list after it changes an order.
    opened?.let { o ->
        StoreOrderWindow(o, canManage, { opened = null }) { step ->
            act({ api.post("/orders/${enc(o.orderNo)}/status", JSONObject().put("status", step)) }, "الطلب ${o.orderNo}: $step") { opened = null; load.reload() }
        }
    }
}

/*
 * Backs a coupon editor for store management: the get/set helpers read and write Compose
 * MutableState values, and submitCoupon checks the form fields and then rebuilds the whole coupon
 * list. saveCoupons posts that list, together with tenantId and updatedAt from the loaded
 * document, through the caller's act runner. When that work succeeds, onCouponsSaved closes the
 * editor and reloads the rows.
 */
/**
 * Each get/set pair only reads or writes .value and does nothing else, so the type does not tie a
 * helper to one field: callers must pass the matching state, such as codeState to getCode.
 */
private fun getDocument(state: MutableState<JSONObject>): JSONObject = state.value

private fun setDocument(state: MutableState<JSONObject>, value: JSONObject) {
    state.value = value
}

private fun getQuery(state: MutableState<String>): String = state.value

private fun setQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getChip(state: MutableState<String>): String = state.value


private fun getEditing(state: MutableState<Coupon?>): Coupon? = state.value

private fun setEditing(state: MutableState<Coupon?>, value: Coupon?) {
    state.value = value
}

private fun getCreating(state: MutableState<Boolean>): Boolean = state.value

private fun setCreating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The post always carries the full coupon list rather than a single change. act receives the
 * suspending request, the done message and the onCouponsSaved callback.
 */
private fun saveCoupons(
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    documentState: MutableState<JSONObject>,
    load: StoreLoad<Coupon>,
    editingState: MutableState<Coupon?>,
    creatingState: MutableState<Boolean>,
    list: List<Coupon>,
    done: String,
) {
    act({
            val body = JSONObject()
                .put("tenantId", getDocument(documentState).str("tenantId"))
                .put("coupons", JSONArray(list.map { it.toJson() }))
            // The document's updatedAt is sent back unchanged. Only when it is blank is it
            // replaced by the current time as an ISO-8601 string with offset.
            val sequence = getDocument(documentState).str("updatedAt")
            body.put("updatedAt", sequence.ifBlank { OffsetDateTime.now().toString() })
            api.post("/coupons", body)
        }, done) {
            onCouponsSaved(load, editingState, creatingState)
        }
}

/**
 * Clearing editing and creating before reload leaves no stale form open against the refreshed
 * rows.
 */
private fun onCouponsSaved(
    load: StoreLoad<Coupon>,
    editingState: MutableState<Coupon?>,
    creatingState: MutableState<Boolean>,
) {
    setEditing(editingState, null)
    setCreating(creatingState, false)
    load.reload()
}

private fun selectCoupon(c: Coupon, editingState: MutableState<Coupon?>) {
    setEditing(editingState, c)
}

private fun getCode(state: MutableState<String>): String = state.value

private fun setCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getTitle(state: MutableState<String>): String = state.value

private fun setTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getKind(state: MutableState<String>): String = state.value

private fun setKind(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getValue(state: MutableState<String>): String = state.value

private fun setValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getMinimum(state: MutableState<String>): String = state.value

private fun setMinimum(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getMaximum(state: MutableState<String>): String = state.value

private fun setMaximum(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getStarts(state: MutableState<String>): String = state.value

private fun setStarts(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getEnds(state: MutableState<String>): String = state.value

private fun setEnds(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getLimit(state: MutableState<String>): String = state.value

private fun setLimit(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getActive(state: MutableState<Boolean>): Boolean = state.value

private fun setActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String>): String = state.value


/**
 * Checks run in a fixed order: code length, then duplicates, then amount, then dates. The first
 * failure sets errorState and returns before anything is saved. In the rebuilt coupon, unparsable
 * minimum, maximum or limit text becomes 0, and used is carried over from source, or 0 for a new
 * coupon.
 */
private fun submitCoupon(
    source: Coupon?,
    load: StoreLoad<Coupon>,
    codeState: MutableState<String>,
    valueState: MutableState<String>,
    errorState: MutableState<String>,
    kindState: MutableState<String>,
    startsState: MutableState<String>,
    endsState: MutableState<String>,
    titleState: MutableState<String>,
    minimumState: MutableState<String>,
    maximumState: MutableState<String>,
    limitState: MutableState<String>,
    activeState: MutableState<Boolean>,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    documentState: MutableState<JSONObject>,
    editingState: MutableState<Coupon?>,
    creatingState: MutableState<Boolean>,
) {
    // Example: " ab c-1! " is trimmed to "ab c-1!", uppercased to "AB C-1!", then filtered to
    // "ABC-1". The length check applies to this filtered result, not to the raw input.
    val normalized = getCode(codeState).trim().uppercase().filter { it.isLetterOrDigit() || it == '-' || it == '_' }
    // Unparsable text becomes 0.0, which the amount check below then rejects.
    val v = getValue(valueState).toDoubleOrNull() ?: 0.0
    when {
        normalized.length < 3 -> {
            setError(errorState, "الرمز 3 أحرف أو أرقام على الأقل.")
            return
        }
        // The duplicate check runs only when creating (source is null) and ignores case, so
        // "abc-1" clashes with an existing "ABC-1".
        source == null -> { if (load.rows.any { it.code.equals(normalized, true) }) {
            setError(errorState, "الرمز مستخدم.")
            return
        } }
    }
    // && binds tighter than ||, so this rejects any kind with v <= 0, and rejects v > 100 only for
    // "percent". For example, 150 fails as a percent but passes as a fixed amount.
    if (v <= 0 || getKind(kindState) == "percent" && v > 100) {
        setError(errorState, if (getKind(kindState) == "percent") "النسبة بين 1 و100." else "أدخل مبلغ الخصم.")
        return
    }
    // The dates are compared as plain strings, so the order is only chronological when both use
    // the same fixed-width, zero-padded format. If either date is blank, the check is skipped.
    if (getStarts(startsState).isNotBlank() && getEnds(endsState).isNotBlank() && getEnds(endsState) < getStarts(startsState)) {
        setError(errorState, "تاريخ النهاية يسبق البداية.")
        return
    }
    // The coupon replaces any row with its original code (or the new code when creating).
        saveCoupons(act, api, documentState, load, editingState, creatingState, load.rows.filter { !it.code.equals(source?.code ?: normalized, true) } + Coupon(
            code = normalized,
            title = getTitle(titleState).trim(),
            kind = getKind(kindState),
            value = v,
            minimum = getMinimum(minimumState).toDoubleOrNull() ?: 0.0,
            maximum = getMaximum(maximumState).toDoubleOrNull() ?: 0.0,
            startsOn = getStarts(startsState),
            endsOn = getEnds(endsState),
            limit = getLimit(limitState).toIntOrNull() ?: 0,
            active = getActive(activeState),
            used = source?.used ?: 0,
        ), "حُفظ الكوبون $normalized.")
}

/*
 * Lays out the coupon editor body inside a column: a coupon section whose fields write straight
 * into the caller's mutable states, then a conditions section that receives the remaining states
 * along with act, api and load. The composable keeps no state of its own, so every edit lands in a
 * state the caller owns and can read back later. The discount kind is stored as "amount" or
 * "percent" while the screen shows Arabic labels.
 */
// Body of the coupon editor window: the coupon section (code, title, discount kind
// and value) followed by the conditions section.
@Composable
private fun ColumnScope.StoreCouponsPageWindowContent(
    codeState: MutableState<String>,
    source: Coupon?,
    titleState: MutableState<String>,
    kindState: MutableState<String>,
    valueState: MutableState<String>,
    limitState: MutableState<String>,
    startsState: MutableState<String>,
    endsState: MutableState<String>,
    activeState: MutableState<Boolean>,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    api: StoreAdminApi,
    load: StoreLoad<Coupon>,
    minimumState: MutableState<String>,
    maximumState: MutableState<String>,
    errorState: MutableState<String>,
    documentState: MutableState<JSONObject>,
    editingState: MutableState<Coupon?>,
    creatingState: MutableState<Boolean>,
) {
    AccountingSection("الكوبون") {
        // The code can only be typed when creating a new coupon; it is always stored upper-case.
        HrTextField(
            "الرمز (يكتبه العميل)",
            codeState.value,
            // An existing coupon keeps its code: typing is taken only while creating.
            { if (source == null) codeState.value = it.uppercase(Locale.ROOT) },
        )
        // Title edits are stored exactly as typed, with no case change, unlike the code field.
        HrTextField("العنوان (للإدارة)", titleState.value, { titleState.value = it })
        // Any stored kind other than "amount", such as an empty string, shows as the percentage
        // choice; picking "مبلغ" writes "amount" and any other choice writes "percent".
        HrChoice(
            "نوع الخصم",
            listOf("نسبة", "مبلغ"),
            if (kindState.value == "amount") "مبلغ" else "نسبة",
            { kindState.value = if (it == "مبلغ") "amount" else "percent" },
        )
        // Only the label follows the kind, and one valueState holds either figure, so "10" means
        // 10% when kind is "percent" and an amount of 10 when it is "amount".
        AmountField(
            if (kindState.value == "amount") "مبلغ الخصم" else "نسبة الخصم %",
            valueState.value,
            { valueState.value = it },
            Modifier.fillMaxWidth(),
        )
    }
    AccountingSection("الشروط") {
        // The conditions section gets the same source coupon plus the error, document, editing and
        // creating states, so both sections work on one shared set of states.
        StoreCouponsPageConditions(
            limitState,
            startsState,
            endsState,
            activeState,
            source,
            act,
            api,
            load,
            minimumState,
            maximumState,
            errorState,
            documentState,
            editingState,
            creatingState,
            this,
        )
    }
}

/*
 * Renders the body of a product-picker sheet and converts a date and time entry into an offset
 * timestamp string. The picker does not own its state. It reads and writes the search text and the
 * open flag through MutableState objects that the caller supplies, so typing updates the caller's
 * query and picking or closing hides the sheet. The rows are shown exactly as given, because
 * nothing here filters them by the query.
 */
// Sheet content for picking a product: a title, a search box, the product rows and a close button.
@Composable
fun ColumnScope.storeProductFieldLambda11(
    rows: List<Product>,
    onPick: (Product) -> Unit,
    qDelegate: MutableState<String>,
    openDelegate: MutableState<Boolean>,
) {
    // Delegating to the caller's MutableState means every write here recomposes whoever else reads
    // that state.
    var q by qDelegate
    var open by openDelegate
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("اختر المنتج", color = purchaseInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        PurchaseSearchBox(q, { q = it }, "ابحث بالاسم أو الكود", background = purchasePage)
        // The weight with fill = false lets the list shrink to its content but never push the
        // close button off the sheet when the rows are many.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            // With an empty list the items call below adds nothing, so only the placeholder
            // appears.
            if (rows.isEmpty()) item { EmptyState("لا توجد منتجات مطابقة") }
            // LazyColumn requires unique keys, so product codes must not repeat within rows; on a
            // tap, onPick runs before the sheet closes.
            items(rows, key = { it.code }) { p ->
                Column(Modifier.fillMaxWidth().clickable { onPick(p); open = false }.padding(vertical = 12.dp)) {
                    Row {
                        Text(p.arabicName.ifBlank { p.code }, color = purchaseInk, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text("تكلفة ${pMoney(p.cost)}", color = purchaseBlue, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                    Text("${p.code} • رصيد ${pQty(p.quantity)}", color = purchaseMuted, fontSize = 12.sp)
                }
                HorizontalDivider(color = purchaseBorder)
            }
        }
        TextButton({ open = false }, Modifier.align(Alignment.End)) { Text("إغلاق") }
    }
}

// "2026-07-06" + "14:30" → ISO offset date-time in the device's zone; a blank time means midnight,
// and "" is returned when the date or time doesn't parse
private fun isoAt(date: String, time: String): String = try {
    val d = LocalDate.parse(date)
    // LocalTime.parse needs two-digit hours, so "9:30" throws and the function returns "".
    val t = LocalTime.parse(time.ifBlank { "00:00" })
    // In a UTC+3 zone, "2026-07-06" with "14:30" yields "2026-07-06T14:30+03:00", because zero
    // seconds are omitted.
    LocalDateTime.of(d, t).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()
} catch (_: Throwable) { "" }

/** A confirm/cancel question; [destructive] paints the confirm button in the danger colour. */
@Composable
private fun YesNoDialog(
    title: String,
    message: String,
    confirmLabel: String,
    cancelLabel: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmLabel, color = if (destructive) MaterialTheme.colorScheme.error else Color.Unspecified)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(cancelLabel) } },
        title = { Text(title) },
        text = { Text(message) },
    )
}

/** A blank card that stands in for one row while the list loads. */
@Composable
private fun PlaceholderCard(modifier: Modifier = Modifier) {
    Surface(modifier.fillMaxWidth().height(72.dp), shape = RoundedCornerShape(14.dp), color = purchaseHairline) {}
}

/** The load error with a retry button. */
@Composable
private fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = purchaseInk)
        TextButton(onClick = onRetry) { Text("إعادة المحاولة") }
    }
}

/** One open order on the dashboard: customer, number and time, total and stage. */
@Composable
private fun StoreOrderCard(o: StoreOrder, onClick: () -> Unit) {
    HrRow(o.customer.ifBlank { "عميل" }, "${o.orderNo} • ${storeWhen(o.createdAt)}", null, pMoney(o.total), bucketLabel(orderBucket(o.status)), onClick = onClick)
}

/** Removes one review from the product page. */
private suspend fun deleteReview(api: StoreAdminApi, review: JSONObject) = api.delete("/reviews/${enc(review.str("reviewId"))}")

private fun deleteConfirmLabel() = "حذف"
private fun deleteDismissLabel() = "تراجع"
private fun deleteTitleLabel() = "حذف المراجعة؟"

/** Sends the decision on one return request. */
private suspend fun storeSubmitReturnDecision(api: StoreAdminApi, returnId: String, body: JSONObject) =
    api.post("/returns/decide", body.put("returnId", returnId))

/** One chip per entry of [labels] (key → shown text); the chip whose key is [selected] is on. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChipGroup(labels: Map<String, String>, selected: String, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEach { (key, label) -> FilterChip(selected = key == selected, onClick = { onSelect(key) }, label = { Text(label) }) }
    }
}

/** The code of the product or category that a message opens. */
@Composable
private fun TargetPicker(kind: String, value: String, onValue: (String) -> Unit) {
    OutlinedTextField(value, onValue, Modifier.fillMaxWidth(), singleLine = true, label = { Text(if (kind == "product") "رمز المنتج" else "القسم") })
}

/** The customer (phone or id) that a message is sent to. */
@Composable
private fun PartnerPicker(kind: String, value: String, onValue: (String) -> Unit) {
    OutlinedTextField(value, onValue, Modifier.fillMaxWidth(), singleLine = true, label = { Text(if (kind == "clients") "العميل (الجوال)" else kind) })
}

/** A labelled text field; without [onValue] or with [readOnly] it only shows [value]. */
@Composable
private fun DarkText(
    label: String,
    value: String,
    onValue: (String) -> Unit = {},
    hint: String = "",
    readOnly: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value, onValue, Modifier.fillMaxWidth(), readOnly = readOnly, singleLine = true,
        label = { Text(label) },
        placeholder = if (hint.isBlank()) null else ({ Text(hint) }),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

@Composable
private fun DarkInlineError(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
}

/** A text field that also offers [options] that contain the typed text. */
@Composable
private fun PurchCombo(label: String, value: String, onValue: (String) -> Unit, options: List<String>, placeholder: String = "") {
    var expanded by remember { mutableStateOf(false) }
    val matches = remember(value, options) { options.filter { it.contains(value.trim(), ignoreCase = true) }.take(30) }
    Box {
        OutlinedTextField(
            value, { onValue(it); expanded = true }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(label) }, placeholder = { Text(placeholder) },
        )
        DropdownMenu(expanded = expanded && matches.isNotEmpty(), onDismissRequest = { expanded = false }) {
            matches.forEach { option -> DropdownMenuItem(text = { Text(option) }, onClick = { onValue(option); expanded = false }) }
        }
    }
}
