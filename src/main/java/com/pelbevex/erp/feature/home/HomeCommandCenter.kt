/*
 * Builds the top of the home screen: a greeting card with a sync badge, and a row of quick
 * actions. `homePlaceFor` turns a route key into a `HomePlace`. It checks the module catalog first
 * and a short local list second. `HomeGreetingCard` reads the signed-in user and the data
 * snapshot, and it passes taps on its badge to `onRefresh`. `HomeQuickActions` puts actions from
 * the business profile ahead of a default set. Every action must pass `hasPermission` for the
 * user, and taps go to the caller through `onOpenRoute` or `onCreateProduct`.
 */
package com.pelbevex.erp.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.ShoppingCartCheckout
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.BusinessProfile
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.domain.ModuleCatalog
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.ui.theme.toned
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** وجهات إضافية غير موجودة في كتالوج الوحدات. */
private val extraPlaces = listOf(
    HomePlace("SalesInvoices", "فواتير المبيعات", Icons.Default.ReceiptLong),
    HomePlace("Products", "الأصناف", Icons.Default.Inventory2),
    HomePlace("InventoryCounts", "الجرد", Icons.Default.Checklist),
    HomePlace("AccountingReceipt", "سند قبض", Icons.Default.AccountBalance),
    HomePlace("AccountingPayment", "سند صرف", Icons.Default.AccountBalance),
    HomePlace("FinancialManagement", "الإدارة المالية", Icons.Default.AccountBalance),
)

/** يبحث عن الوجهة في كتالوج الوحدات أولاً، ثم في الوجهات الإضافية. */
fun homePlaceFor(routeKey: String): HomePlace? {
    // The catalog is searched first, and the elvis only falls back to `extraPlaces` when no
    // catalog entry has this key. So if a key appears in both, the catalog title and icon win. If
    // neither list has the key, the function returns null.
    val item = ModuleCatalog.all.firstOrNull { it.key == routeKey }
        ?: return extraPlaces.firstOrNull { it.routeKey == routeKey }
    // Copies the catalog entry's `key`, `ar` title and `icon` into a `HomePlace`, so callers get
    // one type whichever list matched.
    return HomePlace(item.key, item.ar, item.icon)
}

/**
 * Picks the greeting from the device's local clock at the moment of the call, so recomposing at a
 * later hour can give a different greeting.
 */
private fun greeting(): String {
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Hours 4–11 give the morning greeting and 12–16 the daytime one. Everything else, 17–23 and
    // also 0–3, falls to the evening greeting. For example, hour 3 gives the evening text.
    return when (hour) {
        in 4 until 12 -> "صباح الخير"
        in 12 until 17 -> "نهارك سعيد"
        else -> "مساء الخير"
    }
}

/** بطاقة الترحيب: تحية حسب الوقت + الاسم + شركة/تاريخ + شارة حالة المزامنة. */
@Composable
fun HomeGreetingCard(
    user: AuthUser?,
    snapshot: NativeErpSnapshot,
    refreshing: Boolean,
    onRefresh: () -> Unit,
) {
    val ink = homeWashInk
    val muted = homeWashMuted
    // `remember` has no keys, so the date is formatted once when the card enters composition and
    // then reused on recomposition. It is not recomputed while the card stays on screen.
    val date = remember {
        // The pattern gives full weekday, day, full month name and year in Arabic, with an Arabic
        // comma after the weekday.
        SimpleDateFormat("EEEE، d MMMM yyyy", Locale.forLanguageTag("ar")).format(Date())
    }
    // A null name becomes empty, and the text is trimmed before cutting at the first space. So "
    // X Y " gives "X", and a single word with no space is kept whole.
    val firstName = (user?.fullName ?: "").trim().substringBefore(' ')
    HomeWashCard {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // When no usable first name exists, the greeting is shown alone, without a trailing
            // comma.
            Text(
                if (firstName.isBlank()) greeting() else "${greeting()}، $firstName",
                color = ink, fontSize = 19.sp, fontWeight = FontWeight.Bold,
            )
            // Blank entries are dropped before joining, so a user without a company shows only the
            // date and no leading separator.
            Text(
                listOf(user?.companyName ?: "", date).filter { it.isNotBlank() }.joinToString("  •  "),
                color = muted, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            // The badge is disabled during a refresh, so `onRefresh` cannot be triggered again
            // until the caller sets `refreshing` back to false.
            Surface(
                onClick = onRefresh,
                enabled = !refreshing,
                shape = RoundedCornerShape(50),
                color = homeWashTile,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (refreshing) Icons.Default.CloudSync else Icons.Default.CloudDone,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = toned(0xFF22A06B),
                    )
                    // The counts come from the sizes of the snapshot's `products` and `customers`
                    // lists, so they reflect whatever snapshot the caller last passed in.
                    Text(
                        if (refreshing) "جارٍ المزامنة…"
                        else "البيانات محدّثة • ${snapshot.products.size} صنف • ${snapshot.customers.size} عميل",
                        color = ink, fontSize = 11.5.sp,
                    )
                }
            }
        }
    }
}

/** يحوّل مفتاح إجراء من ملف النشاط إلى إجراء سريع، أو null إن لم يُعرف أو لم تتوفر الصلاحية. */
private fun activityAction(
    key: String,
    user: AuthUser?,
    onOpenRoute: (String) -> Unit,
    onCreateProduct: () -> Unit,
): QuickAction? {
    /** مواصفات إجراء سريع معروض على الرئيسية. */
    data class A(val title: String, val icon: ImageVector, val color: Long, val permission: String)

    // Maps a profile key to its title, icon, colour and required permission. An unknown key makes
    // the `when` yield null, and the elvis returns null from the whole function. An empty
    // permission string means the action needs no permission.
    val spec = when (key) {
        "AccountingReceipt" -> A("سند قبض", Icons.Default.Payments, 0xFF15803D, "CanViewAccounting")
        "NewProduct" -> A("صنف جديد", Icons.Default.AddBox, 0xFFE2981B, "CanViewInventory")
        "MfgBom" -> A("قائمة مواد", Icons.Default.AccountTree, 0xFF9333EA, "")
        "SalesOrders" -> A("أمر بيع", Icons.Default.Assignment, 0xFF0D8A78, "CanViewSales")
        "Promotions" -> A("العروض", Icons.Default.LocalOffer, 0xFFDB2777, "CanViewSales")
        "Transport" -> A("النقل", Icons.Default.DirectionsBus, 0xFF1F7AE0, "")
        "HrEmployees" -> A("الموظفون", Icons.Default.Badge, 0xFF7C3AED, "CanViewPayroll")
        "Projects" -> A("المشروعات", Icons.Default.Assignment, 0xFF0284C7, "")
        "MfgOrders" -> A("أمر إنتاج", Icons.Default.PrecisionManufacturing, 0xFF9333EA, "")
        "MedVisits" -> A("الزيارات", Icons.Default.EventNote, 0xFFDC2626, "")
        "Customers" -> A("عميل", Icons.Default.PersonAdd, 0xFF2F6FDB, "CanViewSales")
        "PurchaseEntry" -> A("فاتورة شراء", Icons.Default.ReceiptLong, 0xFF1E3A5F, "CanViewPurchases")
        "EstateContracts" -> A("العقود", Icons.Default.Description, 0xFF0F766E, "")
        "SalesQuotations" -> A("عرض سعر", Icons.Default.RequestQuote, 0xFF2563EB, "CanViewSales")
        "Warehouses" -> A("المستودعات", Icons.Default.Warehouse, 0xFF0E7490, "CanViewInventory")
        "EstateUnits" -> A("الوحدات", Icons.Default.Apartment, 0xFF0F766E, "")
        "AccountingPayment" -> A("سند صرف", Icons.Default.Outbox, 0xFFB45309, "CanViewAccounting")
        "PurchaseOrders" -> A("أمر شراء", Icons.Default.ShoppingCartCheckout, 0xFF1E3A5F, "CanViewPurchases")
        "FactoryQuality" -> A("الجودة", Icons.Default.Verified, 0xFF15803D, "")
        "HrPayroll" -> A("الرواتب", Icons.Default.Paid, 0xFF7C3AED, "CanManagePayroll")
        "SalesInvoices" -> A("الفواتير", Icons.Default.Receipt, 0xFF0D8A78, "CanViewSales")
        "InventoryCounts" -> A("جرد", Icons.Default.Checklist, 0xFF6E56CF, "CanViewInventory")
        "HrAttendance" -> A("الحضور", Icons.Default.HowToReg, 0xFF7C3AED, "CanViewPayroll")
        "MedPatients" -> A("المرضى", Icons.Default.Groups, 0xFFDC2626, "")
        "PointOfSale" -> A("بيع جديد", Icons.Default.PointOfSale, 0xFF0D8A78, "CanViewSales")
        "OnlineStore" -> A("المتجر", Icons.Default.Storefront, 0xFFE11D48, "")
        else -> null
    } ?: return null
    // The permission is only checked when one is set. Keys with an empty permission, such as
    // "Transport", are always offered.
    if (spec.permission.isNotBlank() && !hasPermission(user, spec.permission)) return null
    // Every action built here has a null badge. "NewProduct" is the one key that calls
    // `onCreateProduct`; all other keys are passed unchanged as the route to `onOpenRoute`.
    return QuickAction(spec.title, spec.icon, toned(spec.color), {
        if (key == "NewProduct") onCreateProduct() else onOpenRoute(key)
    }, null)
}

/** صف الإجراءات السريعة. */
@Composable
fun HomeQuickActions(
    user: AuthUser?,
    onOpenRoute: (String) -> Unit,
    onCreateProduct: () -> Unit,
) {
    // The profile's key order sets the order of the first actions in the row.
    val profileActions = BusinessProfile.homeActions()
    // `mapNotNull` drops keys that `activityAction` does not know or that the user lacks
    // permission for.
    val fromProfile = profileActions.mapNotNull { activityAction(it, user, onOpenRoute, onCreateProduct) }
    // The default actions, in a fixed order, each added only if the user holds the matching
    // permission.
    val usual = buildList {
        if (hasPermission(user, "CanViewSales")) {
            // `remember(onOpenRoute)` keeps the same click lambda across recompositions until the
            // caller passes a different `onOpenRoute`.
            add(
                QuickAction(
                    "بيع جديد", Icons.Default.PointOfSale, toned(0xFF0D8A78),
                    remember(onOpenRoute) { { onOpenRoute("PointOfSale") } }, null,
                ),
            )
        }
        if (hasPermission(user, "CanViewPurchases")) {
            add(
                QuickAction(
                    "فاتورة شراء", Icons.Default.ReceiptLong, toned(0xFF1E3A5F),
                    remember(onOpenRoute) { { onOpenRoute("PurchaseEntry") } }, null,
                ),
            )
        }
        if (hasPermission(user, "CanViewInventory")) {
            // This action uses `onCreateProduct` directly instead of opening a route.
            add(QuickAction("صنف جديد", Icons.Default.AddBox, toned(0xFFE2981B), onCreateProduct, null))
        }
        if (hasPermission(user, "CanViewSales")) {
            add(
                QuickAction(
                    "عميل", Icons.Default.PersonAdd, toned(0xFF2F6FDB),
                    remember(onOpenRoute) { { onOpenRoute("Customers") } }, null,
                ),
            )
        }
        if (hasPermission(user, "CanViewInventory")) {
            add(
                QuickAction(
                    "جرد", Icons.Default.Checklist, toned(0xFF6E56CF),
                    remember(onOpenRoute) { { onOpenRoute("InventoryCounts") } }, null,
                ),
            )
        }
        if (hasPermission(user, "CanUseSmartAssistant")) {
            add(
                QuickAction(
                    "اسأل المساعد", Icons.Default.AutoFixHigh, toned(0xFFD93F3F),
                    remember(onOpenRoute) { { onOpenRoute("SmartAssistant") } }, null,
                ),
            )
        }
    }
    // إجراءات ملف النشاط أولاً، دون تكرار العناوين
    val actions = (fromProfile + usual).distinctBy { it.title }
    // When the user has no permitted actions, nothing is drawn at all, not even the section title.
    if (actions.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HomeWashCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("إجراءات سريعة", color = homeWashInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Titles serve as `LazyRow` keys, which must be unique. The `distinctBy` on
                    // title above guarantees this. Because `distinctBy` keeps the first
                    // occurrence, a profile action wins over a default one with the same title.
                    // For example, a profile "PointOfSale" whose title matches the default "new
                    // sale" causes the default entry to be dropped.
                    items(actions, key = { it.title }) { action ->
                        val ink = homeWashInk
                        Column(
                            modifier = Modifier.width(66.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The tile background is the action's tone at 14% opacity, and the
                            // icon uses the full tone, so each action's colour stays recognisable
                            // on the card.
                            Surface(
                                onClick = action.onClick,
                                shape = RoundedCornerShape(16.dp),
                                color = action.tone.copy(alpha = 0.14f),
                                modifier = Modifier.size(56.dp),
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Icon(action.icon, null, tint = action.tone, modifier = Modifier.size(27.dp))
                                }
                            }
                            // The badge pill only appears when `badge` is non-null. Every action
                            // built in this file passes null, so the pill never shows for them.
                            if (action.badge != null) {
                                Surface(shape = RoundedCornerShape(20.dp), color = action.tone) {
                                    Text(
                                        "${action.badge}", color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                                    )
                                }
                            }
                            // Titles wrap to at most two centred lines within the 66 dp column, so
                            // longer labels do not widen the tile.
                            Text(
                                action.title, color = ink, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold,
                                maxLines = 2, textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}
