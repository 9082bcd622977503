/*
 * Hosts the online-store admin area: it builds one StoreAdminApi for the tenant and shows the page
 * that storePage picks. Sub-pages share the screen's message line and product list, and send their
 * writes through act. Opening a page through onOpenPage clears the message and bumps a counter
 * that rebuilds the page from scratch. Below the screen sit helpers that sort order statuses into
 * stages and offer the next allowed status.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchaseTopBar
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseSurface
import kotlinx.coroutines.launch

@Composable
fun StoreManagementScreen(
    accessToken: String,
    tenantSubdomain: String,
    branchParam: String,
    storePage: String,
    groupId: String?,
    environmentBase: String,
    justPurchased: Boolean,
    onToggleDrawer: () -> Unit,
    onOpenChat: () -> Unit,
    onSelectPage: (String) -> Unit,
    onAddProduct: () -> Unit,
    onEditProduct: (String, String) -> Unit,
    onReadAccessToken: () -> Unit,
) {
    // Trailing slashes are trimmed and the tenant is lowercased, so "base/" with " Acme" gives
    // "base/tenant-api/acme".
    val baseUrl = environmentBase.trimEnd('/')
    val tenant = tenantSubdomain.trim()
    val origin = baseUrl + "/tenant-api/" + tenant.lowercase()
    // The client is rebuilt whenever any key changes, including the identity of the
    // onReadAccessToken lambda.
    val api = remember(origin, accessToken, branchParam, groupId, onReadAccessToken) {
        StoreAdminApi(origin, accessToken, branchParam, groupId, onReadAccessToken)
    }
    val scope = rememberCoroutineScope()
    // Kept at screen level, so the Deals, Reviews and Questions pages share this product list and
    // it survives switching between them.
    val products = remember { mutableStateListOf<StoreProduct>() }
    var message by remember { mutableStateOf("") }
    // Incremented by onOpenPage; the key block below uses it, so reopening even the same page
    // throws away that page's state and loads it again.
    var reloadTick by remember { mutableIntStateOf(0) }
    val current = remember(storePage) { StorePage.resolve(storePage) }
    val onOpenPage: (String) -> Unit = { path ->
        onSelectPage(path)
        message = ""
        reloadTick++
    }
    val perms = api.permissions
    // A null permission set allows managing; a non-null set without "AppStore.manage" makes the
    // pages read-only.
    val canManage = perms == null || "AppStore.manage" in perms
    // Runs a store action; on success shows the given text and calls the follow-up, on failure shows the error.
    val act: (suspend () -> Unit, String, () -> Unit) -> Unit = { action, done, onSuccess ->
        scope.launch {
            try {
                action()
                message = done
                // The follow-up runs after the success text is set, so if it throws, the error
                // text replaces the success text.
                onSuccess()
            } catch (error: Throwable) {
                message = error.message.orEmpty()
            }
        }
    }
    Scaffold(
        topBar = {
            PurchaseTopBar(
                title = "المتجر الإلكتروني",
                subtitle = current.label,
                actions = { if (current == StorePage.Dashboard) TextButton(onClick = { onOpenPage("store-reviews") }) { Text("المراجعات المعلقة", fontSize = 12.sp) } },
                onOpenDrawer = onToggleDrawer,
                onOpenChat = onOpenChat,
            )
        },
        containerColor = purchaseSurface,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // A blank tenant shows only the empty notice, so no page is built and no request is
            // sent.
            if (tenant.isBlank()) {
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
