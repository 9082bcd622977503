/*
 * Actions of the store's screens that their callback classes hand on: favorites, visual and voice
 * search starts, the camera/gallery analysis, customer-service mail and WhatsApp, the support
 * ticket, the contact verification and product sharing. Each works on the state holders it is
 * given and reports through the snackbar or notice callback it is given.
 */
package com.pelbevex.storefront.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.data.VisualProductSearch
import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreCustomerContact
import com.pelbevex.storefront.model.StoreDeliveryChatMessage
import com.pelbevex.storefront.model.StoreDeliveryTracking
import com.pelbevex.storefront.model.StoreProduct
import com.pelbevex.storefront.model.StoreProfile
import com.pelbevex.storefront.model.StoreQuickLink
import com.pelbevex.storefront.model.StoreSupportTicket
import java.text.DecimalFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Adds the product to the favorites or takes it out, and keeps the set on the device. */
internal fun storeShellToggleFavorite(favorites: SnapshotStateMap<String, Boolean>, local: StoreLocalStore, product: StoreProduct) {
    // The map holds only true entries: removing the key un-favorites the product, and no false
    // entry is ever stored.
    if (favorites[product.code] == true) favorites.remove(product.code) else favorites[product.code] = true
    // The whole current set is saved after every toggle, so the device copy matches the map.
    local.saveFavoriteCodes(favorites.filterValues { it }.keys)
}

/** Opens the visual-search camera with empty results, asking for the camera permission first. */
internal fun storeShellLaunchCamera(
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    visualCameraMatches: MutableState<List<StoreProduct>>,
    visualCameraSummary: MutableState<String>,
    visualCameraOpen: MutableState<Boolean>,
) {
    // Results are cleared before the permission check, so an earlier search never shows in the
    // next session.
    visualCameraMatches.value = emptyList()
    visualCameraSummary.value = ""
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        visualCameraOpen.value = true
    } else {
        // This path only asks for the permission and leaves visualCameraOpen unchanged. The camera
        // opens only after the permission is granted.
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/** Opens voice search, asking for the microphone permission first. */
internal fun launchVoiceSearch(
    context: Context,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    voiceSearchOpen: MutableState<Boolean>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        voiceSearchOpen.value = true
    } else {
        // As with the camera, voiceSearchOpen is not set when the permission is requested.
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/** Matches a photo against the store's products and shows the matches, best first, with the summary. */
internal fun storeShellAnalyzeBitmap(
    scope: CoroutineScope,
    visualSearching: MutableState<Boolean>,
    bootstrap: StoreBootstrap?,
    snackbar: SnackbarHostState,
    visualCameraSummary: MutableState<String>,
    visualCameraMatches: MutableState<List<StoreProduct>>,
    bitmap: Bitmap,
) {
    // The product list is taken before the coroutine starts. A null bootstrap gives an empty list
    // to match against.
    val products = bootstrap?.products.orEmpty()
    visualSearching.value = true
    scope.launch {
        runCatching { VisualProductSearch.analyze(bitmap, products) }
            .onSuccess { result ->
                val byCode = products.associateBy { it.code }
                // Matches keep the order of result.productKeys. Any key with no product of that
                // code is dropped.
                visualCameraMatches.value = result.productKeys.mapNotNull { byCode[it] }
                visualCameraSummary.value = result.summary
            }
            .onFailure { snackbar.showSnackbar("تعذر تحليل الصورة") }
        // Runs after either branch, because runCatching keeps a failed analysis from skipping it.
        visualSearching.value = false
    }
}

/** Writes to the store's support address with the typed message. */
internal fun mailStore(
    email: String,
    store: StoreProfile,
    supportMessageState: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // ACTION_SENDTO with a mailto address limits the choice to mail apps. FLAG_ACTIVITY_NEW_TASK
    // lets this start from a context that is not an Activity.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${email.trim()}"))
        .putExtra(Intent.EXTRA_SUBJECT, "خدمة العملاء - ${store.storeName}")
        .putExtra(Intent.EXTRA_TEXT, supportMessageState.value.trim())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // With no mail app, startActivity throws and the failure shows a snackbar. That is launched in
    // scope because showSnackbar suspends.
    runCatching { context.startActivity(intent) }
        .onFailure { scope.launch { snackbar.showSnackbar("لا يوجد تطبيق بريد على الجهاز") } }
}

/** Opens a WhatsApp chat with the store's support number, the typed message filled in. */
internal fun whatsappStore(
    whatsappPhone: String,
    store: StoreProfile,
    supportMessageState: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // Only digits are kept and a leading "00" is removed. "+966 50 123 4567" and "00966501234567"
    // both become "966501234567".
    val digits = whatsappPhone.filter(Char::isDigit).removePrefix("00")
    // Fewer than 8 digits counts as no number: a snackbar is shown and nothing opens.
    if (digits.length < 8) {
        scope.launch { snackbar.showSnackbar("رقم واتساب المتجر غير متاح") }
        return
    }
    // A blank message is replaced by a greeting that names the store.
    val text = supportMessageState.value.trim().ifBlank { "مرحبًا ${store.storeName}" }
    // Uri.encode escapes spaces, newlines and "&", so the whole message stays inside the text
    // parameter.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits?text=${Uri.encode(text)}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
        .onFailure { scope.launch { snackbar.showSnackbar("تعذر فتح واتساب") } }
}

/** Sends the typed message as a support ticket and puts the stored ticket first in the list. */
internal fun sendTicket(
    scope: CoroutineScope,
    sendingState: MutableState<Boolean>,
    supportMessageState: MutableState<String>,
    snackbar: SnackbarHostState,
    api: StorefrontApi,
    device: String,
    sessionToken: String,
    ticketKindState: MutableState<String>,
    ticketOrderNoState: MutableState<String>,
    guestNameState: MutableState<String>,
    guestContactState: MutableState<String>,
    myTicketsState: MutableState<List<StoreSupportTicket>>,
) {
    val message = supportMessageState.value.trim()
    // A blank message returns before sendingState is raised, so no request is made.
    if (message.isBlank()) {
        scope.launch { snackbar.showSnackbar("اكتب رسالتك أولًا") }
        return
    }
    sendingState.value = true
    scope.launch {
        runCatching {
            // The kind, order number and guest fields are read when the request runs, not when
            // sendTicket was called.
            api.sendSupportTicket(ticketKindState.value, ticketOrderNoState.value, message, guestNameState.value, guestContactState.value, device, sessionToken)
        }.onSuccess { ticket ->
            myTicketsState.value = listOf(ticket) + myTicketsState.value.filter { it.ticketId != ticket.ticketId }
            // Only the message and order number are cleared on success. The kind and guest details
            // stay for the next ticket.
            supportMessageState.value = ""
            ticketOrderNoState.value = ""
            snackbar.showSnackbar("وصلت رسالتك، سنرد عليك قريبًا")
        }.onFailure { snackbar.showSnackbar(it.message ?: "تعذر إرسال الرسالة") }
        // Runs after success or failure, so the sending flag is lowered in both cases.
        sendingState.value = false
    }
}

/** Sends the verification code; the contact the server returns becomes both the saved and the edited copy. */
internal fun verify(
    scope: CoroutineScope,
    verifying: MutableState<Boolean>,
    code: MutableState<String>,
    error: MutableState<String>,
    api: StorefrontApi,
    sessionToken: String?,
    onNotice: (String) -> Unit,
    loaded: MutableState<StoreCustomerContact>,
    draft: MutableState<StoreCustomerContact>,
    serverOutdated: MutableState<Boolean>,
) {
    val value = code.value.trim()
    // An empty code sets the error at once and sends nothing.
    if (value.isBlank()) {
        error.value = "أدخل رمز التحقق"
        return
    }
    verifying.value = true
    // The previous error is cleared before the new attempt.
    error.value = ""
    scope.launch {
        // A null session token is sent as an empty string.
        runCatching { api.verifyContact(sessionToken.orEmpty(), value) }
            .onSuccess { contact ->
                loaded.value = contact
                draft.value = contact
                // The saved copy now matches the server, so the outdated flag is cleared.
                serverOutdated.value = false
                code.value = ""
                // The notice depends on contact.phoneVerified in the returned contact.
                onNotice(if (contact.phoneVerified) "تم توثيق رقمك" else "تم إرسال الرمز")
            }
            .onFailure { error.value = it.message ?: "رمز التحقق غير صحيح" }
        verifying.value = false
    }
}

/** Shares the product's name, price and code from the store through the system share sheet. */
internal fun shareProduct(
    storeSlug: String,
    product: StoreProduct,
    scope: CoroutineScope,
    context: Context,
    currency: String,
    onNotice: (String) -> Unit,
) {
    // The text is name, then price and currency, then code and slug. The price uses the device
    // locale's symbols, so 1234.5 becomes "1,234.50" in an English locale.
    val text = "${product.displayName}\n${DecimalFormat("#,##0.00").format(product.price)} $currency\n${product.code} • $storeSlug"
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // createChooser always shows the share sheet. A failure goes to onNotice, not to a snackbar.
    runCatching { context.startActivity(Intent.createChooser(send, product.displayName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { onNotice("تعذر مشاركة المنتج") }
}

/**
 * Reloads an order's delivery tracking (and its chat when the chat is on) and keeps both on the
 * device. With [keepContent] and tracking already shown, only the refreshing flag is raised. When
 * the network fails, the saved copies are shown and [offline] is set.
 */
internal suspend fun storeOrderTrackingScreenRefresh(
    tracking: MutableState<StoreDeliveryTracking?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadError: MutableState<String?>,
    api: StorefrontApi,
    order: CustomerOrder,
    local: StoreLocalStore,
    rating: MutableIntState,
    offline: MutableState<Boolean>,
    messages: MutableState<List<StoreDeliveryChatMessage>>,
    keepContent: Boolean,
) {
    // With keepContent and tracking already shown, only refreshing is raised, so the screen keeps
    // its content. Otherwise the full loading flag is raised.
    if (keepContent && tracking.value != null) refreshing.value = true else loading.value = true
    runCatching { api.deliveryTracking(order.orderNo, order.trackingToken) }
        .onSuccess { value ->
            tracking.value = value
            // Each successful result is saved, so it can be shown later without a network.
            local.saveDeliveryTracking(value)
            offline.value = false
            loadError.value = null
            // The rating is changed only when the server returns one; otherwise the customer's
            // current pick stays.
            value.customerRating?.let { rating.intValue = it }
            if (value.chatEnabled) {
                // The chat is fetched only when enabled. If it fails, that is ignored and the
                // tracking still counts as loaded.
                runCatching { api.deliveryChat(order.orderNo, order.trackingToken) }.onSuccess {
                    messages.value = it
                    local.saveDeliveryChat(order.orderNo, it)
                }
            }
        }
        .onFailure { error ->
            if (api.isNetworkFailure(error)) {
                // Only network failures switch to offline mode and the saved copies.
                offline.value = true
                // The cached copies fill only empty state. Values already in memory are newer and
                // are kept.
                if (tracking.value == null) tracking.value = local.cachedDeliveryTracking(order.orderNo)
                if (messages.value.isEmpty()) messages.value = local.cachedDeliveryChat(order.orderNo)
            }
            // Set for every failure, network or not.
            loadError.value = error.message ?: "تعذر تحميل حالة التوصيل"
        }
    // Both flags are cleared, whichever one was raised at the start.
    loading.value = false
    refreshing.value = false
}

/**
 * Requesting both lets the user grant either precise or approximate location.
 */
private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Either permission is enough, since last-known fixes come from any enabled provider.
 */
private fun hasLocationPermission(context: Context): Boolean =
    locationPermissions.any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/** The newest last-known position among the enabled providers, or null. */
@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context): Location? {
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    // Only enabled providers are asked. A provider that throws gives null and is skipped. With
    // fixes at 1000 ms and 5000 ms, the 5000 ms fix is returned.
    return manager.getProviders(true).mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.maxByOrNull { it.time }
}

/** Sends the customer's current position to the order's courier and shows the refreshed tracking. */
internal fun storeOrderTrackingScreenRequestLocationUpdate(
    context: Context,
    locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    api: StorefrontApi,
    order: CustomerOrder,
    local: StoreLocalStore,
    tracking: MutableState<StoreDeliveryTracking?>,
) {
    if (!hasLocationPermission(context)) {
        // The update is not sent after the user answers the permission request; it must be started
        // again.
        locationPermission.launch(locationPermissions)
        return
    }
    // The position is read before the coroutine starts. It is the last known fix, which may be
    // stale.
    val location = lastKnownLocation(context)
    scope.launch {
        // A null position is reported inside the coroutine because showSnackbar suspends.
        if (location == null) {
            snackbar.showSnackbar("تعذر تحديد موقعك الآن")
            return@launch
        }
        // The server answers with the updated tracking, which is shown and saved like a refresh.
        runCatching { api.updateCustomerLocation(order.orderNo, order.trackingToken, location.latitude, location.longitude) }
            .onSuccess {
                tracking.value = it
                local.saveDeliveryTracking(it)
                snackbar.showSnackbar("تم إرسال موقعك للمندوب")
            }
            .onFailure { snackbar.showSnackbar(it.message ?: "تعذر إرسال موقعك") }
    }
}

/** Fills the delivery address from the device's position: coordinates, then the address the geocoder finds. */
internal fun requestLocation(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    locatingState: MutableState<Boolean>,
    locationMessageState: MutableState<String>,
    latitudeState: MutableState<Double>,
    longitudeState: MutableState<Double>,
    countryState: MutableState<String>,
    cityState: MutableState<String>,
    streetState: MutableState<String>,
    districtState: MutableState<String>,
    postalCodeState: MutableState<String>,
) {
    if (!hasLocationPermission(context)) {
        // The permission request ends this call; the address is filled only on a later call.
        permissionLauncher.launch(locationPermissions)
        return
    }
    val location = lastKnownLocation(context)
    if (location == null) {
        // A missing position is reported through the message state, without starting a coroutine.
        locationMessageState.value = "تعذر تحديد موقعك الآن؛ فعّل خدمة الموقع ثم حاول مجددًا"
        return
    }
    locatingState.value = true
    // The coordinates are stored before geocoding, so they stay even when no address is found.
    latitudeState.value = location.latitude
    longitudeState.value = location.longitude
    scope.launch {
        @Suppress("DEPRECATION")
        val address = withContext(Dispatchers.IO) {
            // The blocking geocoder call runs on the IO dispatcher and asks for one result. A
            // thrown error or an empty list gives null.
            runCatching { Geocoder(context, Locale("ar")).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull() }.getOrNull()
        }
        if (address != null) {
            // Each field is overwritten only when the geocoder supplies it; otherwise the user's
            // typed value stays.
            address.countryName?.let { countryState.value = it }
            (address.locality ?: address.adminArea)?.let { cityState.value = it }
            address.thoroughfare?.let { streetState.value = it }
            address.subLocality?.let { districtState.value = it }
            address.postalCode?.let { postalCodeState.value = it }
            locationMessageState.value = "تم تحديد موقعك"
        } else {
            locationMessageState.value = "تم حفظ موقعك على الخريطة؛ أكمل العنوان يدويًا"
        }
        // Cleared after both the found and the not-found branch.
        locatingState.value = false
    }
}

/** Opens the category drawer on [section]'s subcategories. */
internal fun openSubcategoriesSmoothly(
    drawerState: DrawerState,
    scope: CoroutineScope,
    drawerOpening: MutableState<Boolean>,
    drawerSection: MutableState<String?>,
    section: String,
) {
    // The section is set before the drawer opens, so it opens on those subcategories.
    drawerSection.value = section
    drawerOpening.value = true
    scope.launch {
        // open() suspends until the drawer animation ends, and only then is drawerOpening lowered.
        drawerState.open()
        drawerOpening.value = false
    }
}

/** Opens a web address in the browser; an address that no app opens is ignored. */
private fun openWebLink(context: Context, url: String) {
    // Blank addresses are ignored, and a failed startActivity is swallowed.
    if (url.isBlank()) return
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Goes where a home quick link points: a category's or all deals, the lists or orders page, or a web address. */
internal fun openQuickLink(
    bootstrap: StoreBootstrap?,
    hostNavigationExpanded: MutableState<Boolean>,
    assistantOpen: MutableState<Boolean>,
    inboxOpen: MutableState<Boolean>,
    selectedProduct: MutableState<StoreProduct?>,
    dealsPage: MutableState<StoreDealsRequest?>,
    accountEntryPage: MutableState<AccountPage>,
    accountEntryToken: MutableIntState,
    tab: MutableState<ShopTab>,
    context: Context,
    link: StoreQuickLink,
) {
    // Overlays and the open product are closed first, so the target page is not hidden behind
    // them.
    hostNavigationExpanded.value = false
    assistantOpen.value = false
    inboxOpen.value = false
    selectedProduct.value = null
    // Any action not listed opens the deals page with the link's label as its title and no
    // category.
    when (link.action) {
        "category" -> {
            // The key is matched ignoring case. If no category matches, the raw key is used as the
            // category name.
            val name = bootstrap?.categories?.firstOrNull { it.key.equals(link.categoryKey, true) }?.name ?: link.categoryKey
            dealsPage.value = StoreDealsRequest(title = link.label, category = name)
        }
        "url" -> openWebLink(context, link.targetUrl)
        "lists", "orders" -> {
            accountEntryPage.value = if (link.action == "lists") AccountPage.FAVORITES else AccountPage.ORDERS
            // The token changes on every call, even when the chosen page is the same as before.
            accountEntryToken.intValue += 1
            tab.value = ShopTab.ACCOUNT
        }
        else -> dealsPage.value = StoreDealsRequest(title = link.label)
    }
}

/** Marks an inbox message read and goes where it points: a product, the deals, a category, orders or a web address. */
internal fun storeShellOpenInboxItem(
    bootstrap: StoreBootstrap,
    local: StoreLocalStore,
    inboxRead: MutableState<Set<String>>,
    inboxOpen: MutableState<Boolean>,
    selectedProduct: MutableState<StoreProduct?>,
    dealsPage: MutableState<StoreDealsRequest?>,
    hostNavigationExpanded: MutableState<Boolean>,
    assistantOpen: MutableState<Boolean>,
    accountEntryPage: MutableState<AccountPage?>,
    accountEntryToken: MutableIntState,
    tab: MutableState<ShopTab>,
    category: MutableState<String?>,
    subCategory: MutableState<String?>,
    context: Context,
    item: StoreInboxItem,
) {
    // Adding an id already in the set leaves it unchanged. The full set is saved each time.
    inboxRead.value = inboxRead.value + item.id
    local.saveReadInboxIds(inboxRead.value)
    inboxOpen.value = false
    hostNavigationExpanded.value = false
    assistantOpen.value = false
    // An unknown action, or a product code that matches nothing, only marks the item read and
    // closes the inbox.
    when (item.action) {
        "product" -> bootstrap.products.firstOrNull { it.code.equals(item.target, true) }?.let { selectedProduct.value = it }
        "deals" -> dealsPage.value = StoreDealsRequest(title = item.title)
        "category" -> {
            // The key is matched ignoring case, with the raw target as fallback. The subcategory
            // is reset so the whole category shows.
            category.value = bootstrap.categories.firstOrNull { it.key.equals(item.target, true) }?.name ?: item.target
            subCategory.value = null
            tab.value = ShopTab.CATEGORIES
        }
        "orders" -> {
            // Unlike openQuickLink, this always opens the orders page of the account tab.
            accountEntryPage.value = AccountPage.ORDERS
            accountEntryToken.intValue += 1
            tab.value = ShopTab.ACCOUNT
        }
        "url" -> openWebLink(context, item.target)
    }
}
