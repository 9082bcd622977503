/*
 * The storefront's root screen: loads the store (loadStore), then lays out the five shop tabs under
 * StoreBottomBar with the search bar, the product page, the cart and checkout, the account pages,
 * order tracking, the inbox, AI mode and voice and visual search, each working through the store's
 * own state holders and actions.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.storefront.data.StoreApiEndpointResolver
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.CartLine
import com.pelbevex.storefront.model.CustomerAccount
import com.pelbevex.storefront.model.CustomerCheckout
import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.LocalOrder
import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreCustomerContact
import com.pelbevex.storefront.model.StoreDeliveryChatMessage
import com.pelbevex.storefront.model.StoreDeliveryTracking
import com.pelbevex.storefront.model.StoreMessage
import com.pelbevex.storefront.model.StoreOrderReturns
import com.pelbevex.storefront.model.StoreProduct
import com.pelbevex.storefront.model.StoreProductQuestion
import com.pelbevex.storefront.model.StoreProductReviews
import com.pelbevex.storefront.model.StoreSupportTicket
import com.pelbevex.storefront.model.matchesSponsoredQuery
import com.pelbevex.storefront.model.resolveCartKey
import com.pelbevex.storefront.ui.theme.StoreTheme
import java.text.DecimalFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Loads the store for [config] and shows it, a skeleton while the first load runs, or the load error with a retry. */
@Composable
fun StorefrontRoot(config: StorefrontHostConfig) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each remembered object here is built once for the life of this composition, so the resolver,
    // the device store and the discovery client survive every recomposition and every reload of
    // the store.
    val endpointResolver = remember { StoreApiEndpointResolver(context, config.defaultApiUrl) }
    val local = remember { StoreLocalStore(context, config.cacheNamespace) }
    val discoveryApi = remember { StorefrontApi(endpointResolver, config.defaultStoreSlug) }
    // Starts as true so that, before the first load finishes, the screen shows neither the store
    // nor an error and falls through to the skeleton branch below.
    val loading = remember { mutableStateOf(true) }
    val bootstrap = remember { mutableStateOf<StoreBootstrap?>(null) }
    val initialLoadError = remember { mutableStateOf<String?>(null) }
    val resolvedSlug = remember { mutableStateOf<String?>(null) }
    val connectionMessage = remember { mutableStateOf<String?>(null) }
    // The session token and customer account are read back from the device store, so a signed-in
    // customer stays signed in across launches until they sign out.
    val sessionToken = remember { mutableStateOf(local.customerSessionToken()) }
    val customer = remember { mutableStateOf(local.customerAccount()) }
    // The load action is built once from the shared state holders; it writes its results into
    // bootstrap, initialLoadError, resolvedSlug and connectionMessage, which drive the branches
    // below.
    val load = remember {
        storeLoadAction(config, scope, loading, bootstrap, initialLoadError, discoveryApi, config.applicationId, resolvedSlug,
            endpointResolver, local, connectionMessage, context, sessionToken, customer)
    }
    // The retry action is built from the same holders as load. It is used both by the error
    // screen's button and by StoreShell as its reload callback, for example when the design stamp
    // changes.
    val retry = remember {
        storeRetryAction(config, scope, loading, bootstrap, initialLoadError, discoveryApi, config.applicationId, resolvedSlug,
            endpointResolver, local, connectionMessage, context, sessionToken, customer)
    }
    // Keyed on Unit, so the first load starts once when this screen enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) { load() }
    val language = remember { mutableStateOf(StoreLanguage.fromCode(local.language())) }
    // The language holder is rebuilt on each composition. Changing the language writes the new
    // value to the state, which recomposes with the new language and direction, and saves its code
    // so the choice survives a restart.
    val languageState = StoreLanguageState(language.value) { language.value = it; local.saveLanguage(it.code) }
    // Both the language and its layout direction are provided to everything below, so each tr call
    // and the row order of every page follow the chosen language.
    CompositionLocalProvider(LocalStoreLanguage provides languageState, LocalLayoutDirection provides language.value.direction) {
        val data = bootstrap.value
        val error = initialLoadError.value
        // The order of branches matters: once store data exists it is shown even if a later load
        // set an error, and the error screen only appears while no data has been loaded.
        when {
            data != null -> {
                // The shell is remembered without keys, so it is built once and keeps the cart,
                // the open pages and the other page state when the store is reloaded; it reads the
                // fresh store through the bootstrap state instead.
                val shell = remember {
                    StoreShell(config, bootstrap, resolvedSlug, endpointResolver, local, scope, context, sessionToken, customer, retry)
                }
                // Each store colour falls back to a built-in colour when parseStoreColor gives
                // null, for example when the store leaves a colour blank or sends one it cannot
                // read.
                StoreTheme(
                    primary = parseStoreColor(data.store.primaryColor) ?: StoreAmazon.Ink,
                    secondary = parseStoreColor(data.store.secondaryColor) ?: StoreAmazon.Link,
                    accent = parseStoreColor(data.store.accentColor) ?: StoreAmazon.Orange,
                    highlight = parseStoreColor(data.store.highlightColor) ?: StoreAmazon.Deal,
                    homeLayout = data.store.homeLayout,
                ) {
                    // The store profile is provided to the pages below while the shell draws the
                    // whole screen; the current connection message is passed in so the shell can
                    // react when it changes.
                    CompositionLocalProvider(LocalStoreProfile provides data.store) { shell.Screen(connectionMessage.value) }
                }
            }
            // Error screen, shown only while no data exists: the message and a retry button that
            // is disabled while a load is still running, so repeated taps cannot start overlapping
            // loads.
            error != null -> Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(error)
                Button(onClick = retry, enabled = !loading.value) { Text(tr("إعادة المحاولة", "Retry")) }
            }
            else -> StoreShimmerHost { Column { repeat(6) { SkeletonListItem() } } }
        }
    }
}

/** The state the store's pages share: the loaded store, its API, the device store, the cart and what is open. */
internal class StoreShell(
    val config: StorefrontHostConfig,
    private val bootstrap: MutableState<StoreBootstrap?>,
    private val resolvedSlug: MutableState<String?>,
    private val endpointResolver: StoreApiEndpointResolver,
    val local: StoreLocalStore,
    val scope: CoroutineScope,
    val context: Context,
    val sessionToken: MutableState<String>,
    val customer: MutableState<CustomerAccount?>,
    val reload: () -> Unit,
) {
    /**
     * Non-null assertion: a shell is only built in StorefrontRoot's branch where bootstrap already
     * holds data, so every page reads the store through this getter.
     */
    val data: StoreBootstrap get() = bootstrap.value!!
    /**
     * The slug chosen by the loader wins, then the store's own slug, then the configured default;
     * blank values count as missing. Example: resolved slug "" and store slug "" give
     * config.defaultStoreSlug.
     */
    val slug: String get() = resolvedSlug.value?.ifBlank { null } ?: data.store.slug.ifBlank { config.defaultStoreSlug }
    /**
     * A getter, so each read builds a new client for the slug current at that moment, and a
     * changed slug is used by the next call without rebuilding the shell.
     */
    val api: StorefrontApi get() = StorefrontApi(endpointResolver, slug)
    val currency: String get() = data.store.currency
    /**
     * The device's secure identifier, or an empty string when the platform returns null. It is
     * sent with sign-in, registration, support tickets and the assistant.
     */
    val device: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    /**
     * One snackbar host for the whole shell. The Scaffold shows it, and notice and the other
     * snackbar helpers post to it.
     */
    val snackbar = SnackbarHostState()
    val cart = CartState()
    /**
     * Maps each cart key to the product added under it, so cartLines can turn the cart's
     * key-and-quantity pairs back into products.
     */
    val cartProducts = mutableStateMapOf<String, StoreProduct>()
    /**
     * Seeded with the favourite codes saved on the device, each mapped to true; a code is a
     * favourite only while its value is true.
     */
    val favorites = mutableStateMapOf<String, Boolean>().apply { local.favoriteCodes().forEach { put(it, true) } }
    val recentlyViewed = mutableStateOf(local.recentlyViewedCodes())
    /**
     * A plain list rather than Compose state, so adding to it does not recompose anything. It
     * gathers each distinct search query and is only read when the assistant sends a question.
     */
    val searches = mutableListOf<String>()
    val tab = mutableStateOf(ShopTab.HOME)
    val query = mutableStateOf("")
    val selectedProduct = mutableStateOf<StoreProduct?>(null)
    val selectedOrder = mutableStateOf<CustomerOrder?>(null)
    /**
     * When non-null, the shell shows the deals page for this request in place of the tabs.
     */
    val dealsPage = mutableStateOf<StoreDealsRequest?>(null)
    val accountPage = mutableStateOf(AccountPage.MAIN)
    val quickLinkPage = mutableStateOf(AccountPage.MAIN)
    /**
     * A one-shot target page for the account tab, set by an inbox item and consumed by the effect
     * keyed on accountEntryToken, which then clears it.
     */
    val accountEntryPage = mutableStateOf<AccountPage?>(null)
    /**
     * A counter rather than a flag: each increment restarts the effect in Screen, even when the
     * same page is requested twice in a row.
     */
    val accountEntryToken = mutableIntStateOf(0)
    val category = mutableStateOf<String?>(null)
    val subCategory = mutableStateOf<String?>(null)
    val drawerSection = mutableStateOf<String?>(null)
    val drawerOpening = mutableStateOf(false)
    val inboxOpen = mutableStateOf(false)
    val assistantOpen = mutableStateOf(false)
    val hostNavigationExpanded = mutableStateOf(false)
    val voiceSearchOpen = mutableStateOf(false)
    val visualCameraOpen = mutableStateOf(false)
    val visualSearching = mutableStateOf(false)
    val visualCameraMatches = mutableStateOf<List<StoreProduct>>(emptyList())
    val visualCameraSummary = mutableStateOf("")
    val inboxRead = mutableStateOf(local.readInboxIds())
    val storeMessages = mutableStateOf<List<StoreMessage>>(emptyList())
    val deliveryCity = mutableStateOf(local.deliveryCity())
    val lastConnectionNotice = mutableStateOf<String?>(null)
    /**
     * Passed to selectInitialProduct together with the product code from the launch intent.
     */
    val initialProductConsumed = mutableStateOf(false)

    /**
     * Set as the cart's onChooseVariant callback: when the cart calls it with a product, that
     * product page opens and a snackbar about choosing a variant is shown.
     */
    init {
        cart.onChooseVariant = { product -> selectedProduct.value = product; scope.launch { variantSnackbar(snackbar, product) } }
    }

    /**
     * Shows text in the shared snackbar from a new coroutine, so it can be called from plain click
     * handlers.
     */
    fun notice(text: String) {
        scope.launch { snackbar.showSnackbar(text) }
    }

    /**
     * The product is remembered and the snackbar shown only when cart.add returns true; when it
     * returns false, cartProducts is not touched.
     */
    fun addToCart(product: StoreProduct) {
        if (cart.add(product)) {
            cartProducts[product.cartKey] = product
            scope.launch { showAddedToCartSnackbar(snackbar, product) }
        }
    }

    /**
     * Builds lines from the cart quantities; a key with no product in cartProducts is skipped.
     * Example: quantities {a: 2, b: 1} with only a known give one line, a × 2.
     */
    fun cartLines(): List<CartLine> = cart.quantities.mapNotNull { (key, quantity) -> cartProducts[key]?.let { CartLine(it, quantity) } }

    /**
     * Saves the session on the device first, then updates the shared token and account, which
     * restarts every effect keyed on the token, and returns the account tab to its main page.
     */
    fun signedIn(session: String, account: CustomerAccount?) {
        local.saveCustomerSession(session, account)
        sessionToken.value = session
        customer.value = account
        accountPage.value = AccountPage.MAIN
    }

    /** Sends the orders kept while offline once the store answers again. */
    suspend fun sendPendingCheckouts() {
        // Only orders queued for the current store are sent; orders queued for other slugs stay on
        // the device.
        for (pending in local.pendingCheckouts().filter { it.storeSlug == slug }) {
            // Each saved cart key is matched against the current catalogue; a key the catalogue no
            // longer has is dropped from the order.
            val lines = pending.lines.mapNotNull { (key, quantity) ->
                data.products.resolveCartKey(key)?.let { CartLine(it, quantity) }
            }
            // A failed send ends the whole pass: this order and every one after it stay queued for
            // the next time the connection returns. Orders before it have already been removed.
            val receipt = runCatching { api.checkout(pending.checkout, lines, sessionToken.value) }.getOrNull() ?: return
            // The order leaves the queue as soon as the store answers, accepted or not; it is kept
            // in the local order list only when the store accepted it.
            local.removePendingCheckout(pending.id)
            if (receipt.accepted) local.addOrder(LocalOrder(slug, receipt.orderNo, receipt.trackingToken, receipt.total, receipt.status, receipt.createdAt))
        }
    }

    /**
     * Amount with grouping and two decimals, then the currency code. Example, in an English
     * locale: 1234.5 with currency "SAR" gives "1,234.50 SAR".
     */
    fun money(value: Double): String = "${DecimalFormat("#,##0.00").format(value)} $currency"
}

@Composable
internal fun StoreShell.Screen(connectionMessage: String?) {
    // The store profile as it was at this composition; effects below that read it keep this copy
    // until they restart.
    val store = data.store
    // Runs again each time the connection message changes; lastConnectionNotice is passed along
    // with the snackbar host.
    LaunchedEffect(connectionMessage) { connectionNoticeEffect(connectionMessage, snackbar, lastConnectionNotice) }
    // Keyed on the connection alone: a restart when the live copy replaces the saved one would send a queued order twice.
    LaunchedEffect(connectionMessage) { if (connectionMessage == null) sendPendingCheckouts() }
    // Runs again each time the bootstrap data is replaced: it reports the icon variant, prefetches
    // every non-blank product image, then tries to open the product named in the launch intent.
    LaunchedEffect(data) {
        config.onIconVariant?.invoke(store.iconVariant)
        prefetchStoreImages(context, data.products.map { it.imageUrl }.filter { it.isNotBlank() })
        // The intent's "productCode" extra becomes an empty string when the extra or the intent is
        // missing.
        selectInitialProduct(config.intent?.getStringExtra("productCode").orEmpty(), data, initialProductConsumed, selectedProduct)
    }
    // Restarted on every session change, so messages are fetched for the account that is now
    // signed in, or for the guest after sign-out.
    LaunchedEffect(sessionToken.value) { pollStoreMessages(api, sessionToken.value, deliveryCity, storeMessages) }
    // Keyed on the auto-sync flag, so the polling loop restarts when the store turns auto sync on
    // or off.
    LaunchedEffect(store.autoSyncEnabled) {
        // The store's design stamp is read every sync interval; a changed stamp reloads the store.
        var seen: String? = null
        // The first stamp read is only recorded, because seen starts as null. Later a different
        // stamp triggers reload. A failed read changes nothing and the loop waits for the next
        // interval.
        while (store.autoSyncEnabled) {
            runCatching { api.presentationStamp(config.tenantId) }.onSuccess { stamp ->
                if (seen != null && stamp != seen) reload()
                seen = stamp
            }
            // The interval is at least five seconds. Example: syncIntervalSeconds 2 gives 5 × 1000
            // = 5000 ms, and 30 gives 30000 ms.
            delay(store.syncIntervalSeconds.coerceAtLeast(5) * 1000L)
        }
    }
    // Skips the starting value 0. After each increment it opens the requested page, preferring an
    // inbox entry page over the quick-link page, then clears the entry page so it is not used
    // again.
    LaunchedEffect(accountEntryToken.intValue) {
        if (accountEntryToken.intValue > 0) accountPage.value = accountEntryPage.value ?: quickLinkPage.value
        accountEntryPage.value = null
    }
    // When microphone permission is granted the voice search dialog opens; when it is refused a
    // snackbar says so.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) voiceSearchOpen.value = true else scope.launch { showMicrophonePermissionDenied(snackbar) }
    }
    // When camera permission is granted the camera search screen opens; when it is refused an
    // Arabic notice is shown.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) visualCameraOpen.value = true else notice("يلزم السماح للكاميرا للبحث عن المنتجات بالصورة.")
    }
    // A picked gallery image is handed to handleGalleryImage in a new coroutine, with the same
    // search state holders the camera uses. A cancelled pick gives a null uri and does nothing.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            handleGalleryImage(snackbar, context, uri, scope, visualSearching, data, visualCameraSummary, visualCameraMatches)
        }
    }
    // The camera screen takes the whole display. The early return below skips the Scaffold, so
    // neither the bottom bar nor any page is composed while it is open.
    if (visualCameraOpen.value) {
        BackHandler { visualCameraOpen.value = false }
        VisualSearchCameraScreen(
            storeName = store.storeName, currency = currency, analyzing = visualSearching.value,
            matches = visualCameraMatches.value, summary = visualCameraSummary.value, cartCount = cart.count(),
            onClose = { visualCameraOpen.value = false },
            onImageCaptured = { storeShellAnalyzeBitmap(scope, visualSearching, data, snackbar, visualCameraSummary, visualCameraMatches, it) },
            onGallery = { gallery.launch("image/*") },
            onAdd = ::addToCart,
            onOpenProduct = { visualCameraOpen.value = false; selectedProduct.value = it },
            onCart = { visualCameraOpen.value = false; tab.value = ShopTab.CART },
            onShowAllMatches = {
                visualCameraOpen.value = false
                query.value = visualCameraMatches.value.firstOrNull()?.displayName.orEmpty()
                tab.value = ShopTab.HOME
            },
        )
        // Ends this composition here; nothing below is drawn while the camera screen is open.
        return
    }
    // The voice dialog is drawn on top of the normal screen. A spoken result closes it, becomes
    // the search query and switches to the home tab, where HomePage shows results.
    if (voiceSearchOpen.value) {
        VoiceProductSearchDialog(
            products = data.products,
            onDismiss = { voiceSearchOpen.value = false },
            onResult = { spoken ->
                voiceSearchOpen.value = false
                query.value = spoken
                tab.value = ShopTab.HOME
                scope.launch { searchSnackbar(snackbar, spoken) }
            },
        )
    }
    // The bottom bar shows the cart count, the number of offer products and the customer's name,
    // if any.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            StoreBottomBar(tab.value, cart.count(), data.products.count { it.isStoreOffer() }, customer.value?.fullName) {
                // Choosing any tab clears every open page (product, order, deals, inbox and
                // assistant) so the chosen tab is what shows.
                tab.value = it
                selectedProduct.value = null
                selectedOrder.value = null
                dealsPage.value = null
                inboxOpen.value = false
                assistantOpen.value = false
                // The account tab always reopens on its main page, not on the sub-page last left
                // open.
                if (it == ShopTab.ACCOUNT) accountPage.value = AccountPage.MAIN
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The open pages are read once into locals so each branch below tests and uses the
            // same value.
            val product = selectedProduct.value
            val order = selectedOrder.value
            val deals = dealsPage.value
            // The branch order sets which page wins when several are open. Example: tapping a
            // product on the deals page leaves dealsPage set, so going back from the product
            // returns to the deals list.
            when {
                // Each open page registers its own back handler, which closes only that page.
                product != null -> { BackHandler { selectedProduct.value = null }; ProductPage(product) }
                order != null -> { BackHandler { selectedOrder.value = null }; OrderPage(order) }
                assistantOpen.value -> { BackHandler { assistantOpen.value = false }; AssistantPage() }
                inboxOpen.value -> { BackHandler { inboxOpen.value = false }; InboxPage() }
                deals != null -> { BackHandler { dealsPage.value = null }; DealsPage(deals) }
                else -> Column {
                    Header(
                        onVoice = { launchVoiceSearch(context, microphonePermission, voiceSearchOpen) },
                        onCamera = { storeShellLaunchCamera(context, cameraPermission, visualCameraMatches, visualCameraSummary, visualCameraOpen) },
                    )
                    when (tab.value) {
                        ShopTab.HOME -> HomePage()
                        // The offers tab lists only products for which isStoreOffer is true, with
                        // no header rows.
                        ShopTab.OFFERS -> ProductList(data.products.filter { it.isStoreOffer() }) {}
                        ShopTab.CART -> CartPage()
                        ShopTab.CATEGORIES -> CategoriesPage()
                        ShopTab.ACCOUNT -> AccountPages()
                    }
                }
            }
        }
    }
}

@Composable
private fun StoreShell.Header(onVoice: () -> Unit, onCamera: () -> Unit) {
    val store = data.store
    Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(store.storeName, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp)
            if (store.homeLayout.aiEnabled) {
                // The assistant button uses the store's AI title as its accessible description.
                IconButton(onClick = { assistantOpen.value = true }, Modifier.semantics { contentDescription = store.homeLayout.aiTitle }) { AiWand(Modifier.size(24.dp)) }
            }
            IconButton(onClick = { inboxOpen.value = true }) {
                Icon(Icons.Default.Notifications, contentDescription = tr("الرسائل", "Inbox"))
            }
        }
        // Typing while another tab is open switches to the home tab, because search results are
        // only shown by HomePage.
        CompactProductSearchBar(
            query = query.value,
            onQueryChange = { query.value = it; if (tab.value != ShopTab.HOME) tab.value = ShopTab.HOME },
            hint = tr("ابحث في ${store.storeName}", "Search ${store.storeName}"),
            onVoiceSearch = onVoice,
            onVisualSearch = onCamera,
            visualSearching = visualSearching.value,
            voiceSearchEnabled = store.voiceSearchEnabled,
            cameraSearchEnabled = store.cameraSearchEnabled,
        )
    }
}

@Composable
private fun StoreShell.HomePage() {
    val store = data.store
    // The trimmed query decides between search results and the normal home list; a query of spaces
    // counts as empty.
    val q = query.value.trim()
    if (q.isNotBlank()) {
        // Results are computed again only when the query or the store data change, not on every
        // recomposition.
        val found = remember(q, data) {
            // Sponsored matches are placed first and marked as placements; the natural matches follow, best first.
            val sponsored = data.products.filter { it.matchesSponsoredQuery(q) }.map { it.copy(sponsoredPlacement = true) }
            // Natural matches that are already sponsored are left out by code, so no product
            // appears twice. Only the natural part is sorted, because the sort binds to the filter
            // before the lists are joined.
            sponsored + data.products.filter { it.matchesNaturalProductQuery(q) && sponsored.none { s -> s.code == it.code } }
                .sortedWith(StoreProductScoreComparator(query))
        }
        // Runs once per result list: the query is added to searches if it is not there yet, and
        // sponsored impressions are reported. A failed report is ignored.
        LaunchedEffect(found) {
            if (q !in searches) searches += q
            runCatching { sponsoredImpressionEffect(found, api) }
        }
        // The empty-results text is passed as the list header, so it sits where products would be.
        ProductList(found) { if (found.isEmpty()) item { Text(tr("لا نتائج", "No results"), Modifier.padding(16.dp)) } }
        return
    }
    // The home list puts the announcement, quick links, sign-in strip and recently viewed row as
    // header items above every catalogue product.
    ProductList(data.products) {
        if (store.announcementText.isNotBlank()) item { Text(store.announcementText, Modifier.padding(12.dp)) }
        // Only enabled quick links are shown, ordered by their sortOrder field.
        val links = store.homeLayout.quickLinks.filter { it.enabled }.sortedBy { it.sortOrder }
        if (links.isNotEmpty()) item {
            LazyRow(contentPadding = PaddingValues(horizontal = 8.dp)) {
                // Each chip hands its link to openQuickLink together with every page holder it may
                // open, so one tap can switch the tab, open a page or set the account quick-link
                // page.
                items(links, key = { it.id }) { link ->
                    AssistChip(
                        onClick = {
                            openQuickLink(data, hostNavigationExpanded, assistantOpen, inboxOpen, selectedProduct, dealsPage,
                                quickLinkPage, accountEntryToken, tab, context, link)
                        },
                        label = { Text(link.label) },
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
            }
        }
        // The sign-in strip is shown only to guests, and only when the store's layout asks for it;
        // its button opens the sign-in page on the account tab.
        if (customer.value == null && store.homeLayout.showSignInPrompt) item {
            StoreSignInStrip(store.homeLayout.signInPromptText, onSignIn = { tab.value = ShopTab.ACCOUNT; accountPage.value = AccountPage.SIGN_IN }, onDismiss = {})
        }
        // Keeps the order of the recently viewed codes; a code no longer in the catalogue is
        // dropped.
        val viewed = recentlyViewed.value.mapNotNull { code -> data.products.firstOrNull { it.code == code } }
        if (store.homeLayout.showRecentlyViewed && viewed.isNotEmpty()) item {
            StoreHomeSectionHeader(tr("شوهدت مؤخرًا", "Recently viewed"), "", onMore = null)
            LazyRow { items(viewed, key = { "viewed-" + it.code }) { p -> Text(p.displayName, Modifier.padding(8.dp).clickable { selectedProduct.value = p }) } }
        }
    }
}

/** Products in rows: the image, the name and price, and an add-to-cart button; a row opens the product page. */
@Composable
private fun StoreShell.ProductList(products: List<StoreProduct>, header: LazyListScope.() -> Unit) {
    // The caller's header items are added first, above the product rows.
    LazyColumn(Modifier.fillMaxSize()) {
        header()
        // Rows are keyed by cart key. Lazy list keys must be unique, so a list with two products
        // of the same cart key would fail.
        items(products, key = { it.cartKey }) { p ->
            Row(Modifier.fillMaxWidth().clickable { selectedProduct.value = p }.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                ProductImage(p, Modifier.size(64.dp), RoundedCornerShape(8.dp), ContentScale.Crop)
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Text(p.displayName, fontWeight = FontWeight.Bold)
                    AmazonPrice(p.price, currency)
                    p.lightningDeal?.let { LightningDealStrip(it, inCard = true) }
                }
                // The add button is disabled for products that are not available; the row itself
                // still opens the product page.
                IconButton(onClick = { addToCart(p) }, enabled = p.available) {
                    // The product code is added to the accessible label so each row's add button
                    // can be told apart.
                    Icon(Icons.Default.Add, contentDescription = tr("أضف إلى السلة", "Add to cart") + " " + p.code)
                }
            }
            HorizontalDivider(color = StoreAmazon.Hairline)
        }
    }
}

@Composable
private fun StoreShell.DealsPage(request: StoreDealsRequest) {
    // A blank category or subcategory matches everything, and with no category only offers are
    // kept. Example: category "Shoes" with blank subcategory shows every Shoes product, offer or
    // not.
    val shown = data.products.filter { p ->
        (request.category.isBlank() || p.category == request.category) && (request.subCategory.isBlank() || p.subCategory == request.subCategory) &&
            (request.category.isNotBlank() || p.isStoreOffer())
    }
    Column {
        BackTitle(request.title) { dealsPage.value = null }
        ProductList(shown) {}
    }
}

@Composable
private fun BackTitle(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("رجوع", "Back")) }
        Text(title, fontWeight = FontWeight.Bold, fontSize = 17.sp)
    }
}

@Composable
private fun StoreShell.CategoriesPage() {
    // Remembered in the composition, so the drawer starts closed each time this tab is opened
    // again.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val categories = data.categories
    // The drawer lists the subcategories of the category whose name matches drawerSection, or only
    // "All" when none matches.
    val section = categories.firstOrNull { it.name == drawerSection.value }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // "All" comes first with a blank value; choosing it sets subCategory to null, so
                // the filter below stops narrowing by subcategory.
                val entries = listOf(DrawerCategory("", tr("الكل", "All"), "", "")) +
                    section?.subcategories.orEmpty().map { DrawerCategory(it, it, section?.subcategoryImageUrls?.get(it).orEmpty(), "") }
                entries.forEach { entry ->
                    val select = DrawerCategorySelectAction({ value -> scope.launch { drawerState.close(); subCategory.value = value.ifBlank { null } } }, entry)
                    // Each entry's select action closes the drawer first, then sets the chosen
                    // subcategory.
                    Text(entry.label, Modifier.fillMaxWidth().clickable(onClick = select).padding(16.dp))
                }
            }
        },
    ) {
        // A null category or subcategory matches every product; otherwise the product's field must
        // equal it exactly.
        val shown = data.products.filter { p -> (category.value == null || p.category == category.value) && (subCategory.value == null || p.subCategory == subCategory.value) }
        Column {
            LazyRow {
                // Choosing a chip sets that category and clears any subcategory. The drawer is
                // opened only for categories that have subcategories.
                items(categories, key = { it.key }) { c ->
                    AssistChip(
                        onClick = {
                            category.value = c.name
                            subCategory.value = null
                            if (c.subcategories.isNotEmpty()) openSubcategoriesSmoothly(drawerState, scope, drawerOpening, drawerSection, c.name)
                        },
                        label = { Text("${c.name} (${c.productCount})") },
                        modifier = Modifier.padding(4.dp),
                    )
                }
            }
            subCategory.value?.let { Text(it, Modifier.padding(horizontal = 12.dp), fontWeight = FontWeight.Bold) }
            ProductList(shown) {}
        }
    }
}

@Composable
private fun StoreShell.ProductPage(product: StoreProduct) {
    val store = data.store
    // The product as shown, with any chosen variant applied. Keyed on product, so opening another
    // product starts again from that product.
    var current by remember(product) { mutableStateOf(product) }
    // One slot per variant axis, all empty at first. Example: a product with size and colour axes
    // starts as [null, null].
    val selection = remember(product) { mutableStateOf(List<String?>(product.variants?.axes?.size ?: 0) { null }) }
    val reviews = remember(product) { mutableStateOf<StoreProductReviews?>(null) }
    val questions = remember(product) { mutableStateOf<List<StoreProductQuestion>>(emptyList()) }
    val questionsLoading = remember(product) { mutableStateOf(true) }
    // Not keyed on product, unlike the other holders, so it keeps its value when another product
    // page is opened in the same place.
    val askDialog = remember { mutableStateOf(false) }
    val stars = remember(product) { mutableIntStateOf(5) }
    val reviewText = remember(product) { mutableStateOf("") }
    val sendingReview = remember(product) { mutableStateOf(false) }
    // When the product opens it is recorded as recently viewed, then reviews and questions are
    // fetched. Each fetch may fail on its own, and loading ends after both have been tried.
    LaunchedEffect(product) {
        recordRecentlyViewed(selectedProduct, local, recentlyViewed)
        runCatching { api.productReviews(product.code) }.onSuccess { reviews.value = it }
        runCatching { api.productQuestions(product.code) }.onSuccess { questions.value = it.questions }
        questionsLoading.value = false
    }
    if (askDialog.value) {
        // A guest who chooses to sign in is taken out of the product page to the sign-in page of
        // the account tab.
        AskProductQuestionDialog(
            signedIn = sessionToken.value.isNotBlank(),
            onSignIn = { askDialog.value = false; selectedProduct.value = null; tab.value = ShopTab.ACCOUNT; accountPage.value = AccountPage.SIGN_IN },
            onDismiss = { askDialog.value = false },
            onSubmit = { text -> scope.launch { askProductQuestionAndReport(api, product, text, sessionToken.value, ::notice, askDialog) } },
        )
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { selectedProduct.value = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("رجوع", "Back")) }
                Text(current.displayName, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                // Favourites are keyed by the base product's code, so choosing a variant does not
                // change the favourite state.
                IconButton(onClick = { storeShellToggleFavorite(favorites, local, product) }) {
                    val favorite = favorites[product.code] == true
                    Icon(if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = if (favorite) tr("في المفضلة", "In favorites") else tr("أضف للمفضلة", "Add to favorites"))
                }
                // Shares the product as shown, including a chosen variant, using the store slug
                // and currency.
                IconButton(onClick = { shareProduct(slug, current, scope, context, currency, ::notice) }) {
                    Icon(Icons.Default.Share, contentDescription = tr("مشاركة", "Share"))
                }
            }
            ProductImage(current, Modifier.fillMaxWidth().padding(12.dp).size(220.dp), RoundedCornerShape(12.dp), ContentScale.Fit)
            Column(Modifier.padding(horizontal = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AmazonPrice(current.price, currency)
                // The rating row is hidden while the product has no rating above zero.
                if (product.rating > 0) AmazonRatingStars(product.rating, product.reviewCount)
                // The picker is shown only when the product has variants with items. Prices in the
                // picker start from the base product's price.
                product.variants?.takeIf { it.hasItems }?.let { variants ->
                    ProductVariantPicker(variants, selection.value, product.price, currency, highlightMissing = false) { axis, value ->
                        selection.value = selection.value.toMutableList().also { it[axis] = value }
                        // A variant is looked up only once every axis has a value. Example: with
                        // [S, null] nothing changes; picking Red gives [S, Red] and, when a
                        // variant matches, current becomes that variant.
                        selection.value.takeIf { s -> s.all { it != null } }?.let { variants.find(it.filterNotNull()) }?.let { current = product.withVariant(it) }
                    }
                }
                // Adds the product as shown, so a chosen variant goes into the cart under its own
                // key.
                AmazonCtaButton(tr("أضف إلى السلة", "Add to cart"), AmazonCtaKind.AddToCart, onClick = { addToCart(current) }, Modifier.fillMaxWidth())
                // The details section is only shown when the product has details.
                product.details?.let { ProductStoreDetailsSection(product, it) }
            }
        }
        item {
            StoreHomeSectionHeader(tr("التقييمات", "Reviews"), "", onMore = null)
            // Shows nothing until reviews load; a failed load leaves the list empty.
            reviews.value?.reviews.orEmpty().forEach { r -> Text("${r.displayName} • ${r.rating}★ • ${r.comment}", Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) }
            // The review form is shown only while a session token exists.
            if (sessionToken.value.isNotBlank()) Column(Modifier.padding(14.dp)) {
                // Five buttons set the star count; every star up to the chosen one is filled.
                // Example: choosing 3 shows ★★★☆☆.
                Row { (1..5).forEach { n -> TextButton(onClick = { stars.intValue = n }) { Text(if (n <= stars.intValue) "★" else "☆") } } }
                OutlinedTextField(reviewText.value, { reviewText.value = it }, label = { Text(tr("اكتب مراجعتك", "Write your review")) }, modifier = Modifier.fillMaxWidth())
                // The button is disabled while a review is being sent, so a second tap cannot send
                // it twice.
                Button(enabled = !sendingReview.value, onClick = {
                    sendingReview.value = true
                    scope.launch {
                        runCatching {
                            // The review call's result replaces the shown reviews. The text box is
                            // cleared only after the send returns without throwing.
                            submitProductReview({ s, t -> reviews.value = api.submitProductReview(product.code, s, t, sessionToken.value) }, stars, reviewText, sendingReview)
                            reviewText.value = ""
                        }.onFailure { sendingReview.value = false; notice(it.message ?: "تعذر إرسال التقييم") }
                    }
                }) { Text(tr("أرسل التقييم", "Send review")) }
            }
        }
        // The questions section shows a loading state until both fetches in the effect above have
        // been tried.
        item { ProductQuestionsSection(questions.value, questionsLoading.value, onAsk = { askDialog.value = true }) }
        // Up to ten other products from the same category, in catalogue order, excluding the open
        // product.
        val similar = data.products.filter { it.category == product.category && it.code != product.code }.take(10)
        if (similar.isNotEmpty()) item {
            StoreHomeSectionHeader(tr("منتجات مشابهة", "Similar products"), "", onMore = null)
            LazyRow { items(similar, key = { "similar-" + it.code }) { p -> Text(p.displayName, Modifier.padding(8.dp).clickable { selectedProduct.value = p }) } }
        }
    }
}

@Composable
private fun StoreShell.CartPage() {
    val store = data.store
    // Lines are rebuilt on every composition, so quantity changes made with the buttons below show
    // at once.
    val lines = cartLines()
    // Example: a line at 15.0 × 2 and another at 4.5 × 1 give a subtotal of 34.5.
    val subtotal = lines.sumOf { it.product.price * it.quantity }
    val coupon = remember { mutableStateOf("") }
    val couponMessage = remember { mutableStateOf("") }
    // Name and phone start from the signed-in account and can be edited for this order.
    val name = remember { mutableStateOf(customer.value?.fullName.orEmpty()) }
    val phone = remember { mutableStateOf(customer.value?.phone.orEmpty()) }
    val address = remember { mutableStateOf(local.deliveryAddress()) }
    val city = remember { mutableStateOf(local.deliveryCity()) }
    // The saved preferred method comes first, then the store's first enabled method; with neither
    // it is empty.
    val payment = remember { mutableStateOf(local.preferredPaymentMethod().ifBlank { store.enabledPaymentMethods.firstOrNull().orEmpty() }) }
    val placing = remember { mutableStateOf(false) }
    val location = remember { LocationFields(local) }
    // Declared first so the permission callback can pass this same launcher back to the location
    // request when permission arrives.
    lateinit var locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
    locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) location.request(context, locationPermission, scope)
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The empty-cart text is shown in place of lines; the return below then leaves out the
        // totals, the form and the order button.
        if (lines.isEmpty()) item { Text(tr("السلة فارغة", "Your cart is empty"), Modifier.padding(16.dp)) }
        items(lines, key = { "line-" + it.product.cartKey }) { line ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(line.product.displayName, Modifier.weight(1f))
                IconButton(onClick = cartMinusAction(cart, line)) { Icon(Icons.Default.Remove, contentDescription = tr("إنقاص", "Less")) }
                Text("${line.quantity}")
                IconButton(onClick = cartAddAction(cart, line)) { Icon(Icons.Default.Add, contentDescription = tr("زيادة", "More")) }
                IconButton(onClick = cartRemoveAction(cart, line)) { Icon(Icons.Default.Delete, contentDescription = tr("حذف", "Remove")) }
            }
        }
        if (lines.isEmpty()) return@LazyColumn
        item {
            Text(tr("المجموع: ", "Subtotal: ") + money(subtotal), fontWeight = FontWeight.Bold)
            // The free-delivery progress appears only when the store sets a threshold above zero.
            if (store.homeLayout.freeDeliveryThreshold > 0) FreeDeliveryProgress(subtotal, store.homeLayout.freeDeliveryThreshold, currency)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(coupon.value, { coupon.value = it }, label = { Text(tr("كوبون", "Coupon")) }, modifier = Modifier.weight(1f))
                TextButton(onClick = {
                    scope.launch {
                        // The code is checked against the current lines. A valid code shows the
                        // store's message and the discount, an invalid one only the message, and a
                        // failure the error text.
                        runCatching { api.checkCoupon(coupon.value.trim(), lines) }
                            .onSuccess { couponMessage.value = if (it.valid) "${it.message} −${money(it.discount)}" else it.message }
                            .onFailure { couponMessage.value = it.message.orEmpty() }
                    }
                }) { Text(tr("تحقق", "Check")) }
            }
            if (couponMessage.value.isNotBlank()) Text(couponMessage.value)
        }
        item {
            OutlinedTextField(name.value, { name.value = it }, label = { Text(tr("الاسم", "Name")) }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(phone.value, { phone.value = it }, label = { Text(tr("الجوال", "Phone")) }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(address.value, { address.value = it }, label = { Text(tr("العنوان", "Address")) }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(city.value, { city.value = it }, label = { Text(tr("المدينة", "City")) }, modifier = Modifier.fillMaxWidth())
            // The location button appears only when the store enables customer location; it is
            // disabled while a lookup is running.
            if (store.customerLocationEnabled) {
                TextButton(onClick = { location.request(context, locationPermission, scope) }, enabled = !location.locating.value) { Text(tr("حدد موقعي", "Use my location")) }
                if (location.message.value.isNotBlank()) Text(location.message.value, fontSize = 12.sp)
                // Runs when located city or street change. A found city replaces the typed city,
                // and a found street, joined to the district with an Arabic comma, replaces the
                // address. Example: "Main St" and "North" give "Main St، North".
                LaunchedEffect(location.city.value, location.street.value) {
                    if (location.city.value.isNotBlank()) city.value = location.city.value
                    if (location.street.value.isNotBlank()) address.value = listOf(location.street.value, location.district.value).filter { it.isNotBlank() }.joinToString("، ")
                }
            }
        }
        // One selectable row per enabled payment method; only cash on delivery gets a subtitle.
        items(store.enabledPaymentMethods, key = { "pay-$it" }) { code ->
            Row(Modifier.fillMaxWidth().clickable { payment.value = code }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = payment.value == code, onClick = { payment.value = code })
                PaymentMethodRow(PaymentMethodUi(paymentTitle(code), if (code == "cod") tr("ادفع عند الاستلام", "Pay on delivery") else "", Icons.Default.CreditCard))()
            }
        }
        item {
            // Coordinates of 0.0 are treated as unknown and sent as null; the order is for
            // delivery or pickup by the store's delivery flag, and the coupon is sent trimmed.
            Button(enabled = !placing.value, modifier = Modifier.fillMaxWidth(), onClick = {
                val checkout = CustomerCheckout(name.value.trim(), phone.value.trim(), customer.value?.email.orEmpty(), address.value.trim(), city.value.trim(), "",
                    if (store.delivery) "delivery" else "pickup", payment.value, location.latitude.value.takeIf { it != 0.0 },
                    location.longitude.value.takeIf { it != 0.0 }, coupon.value.trim())
                placing.value = true
                scope.launch {
                    // The destination and payment choice are saved on the device before sending,
                    // so they are kept even if the order fails.
                    local.saveDeliveryDestination(checkout.address, checkout.city, checkout.customerLatitude, checkout.customerLongitude)
                    local.savePreferredPaymentMethod(payment.value)
                    // The lines captured when the cart page last composed are sent, together with
                    // the current session token, which may be empty for a guest.
                    runCatching { api.checkout(checkout, lines, sessionToken.value) }
                        .onSuccess { receipt ->
                            if (receipt.accepted) {
                                // An accepted order is recorded on the device for order tracking
                                // and the cart is emptied; a refused order keeps the cart and
                                // shows the store's message.
                                local.addOrder(LocalOrder(slug, receipt.orderNo, receipt.trackingToken, receipt.total, receipt.status, receipt.createdAt))
                                cart.clear()
                                notice("تم إرسال الطلب ${receipt.orderNo}")
                            } else notice(receipt.message)
                        }
                        .onFailure { error ->
                            if (api.isNetworkFailure(error) && store.offlineModeEnabled) {
                                // A network failure in a store with offline mode puts the order in
                                // the device queue and empties the cart; sendPendingCheckouts
                                // sends it once the connection returns.
                                local.enqueuePendingCheckout(slug, checkout, lines)
                                cart.clear()
                                scope.launch { showOfflineOrderSnackbar(snackbar) }
                            } else notice(error.message ?: "تعذر إرسال الطلب")
                        }
                    // Reset after success and failure alike, so the order button becomes usable
                    // again.
                    placing.value = false
                }
            }) { Text(tr("إتمام الطلب", "Place order")) }
        }
    }
}

/**
 * Known codes get fixed Arabic titles. Any other code has underscores turned into spaces and its
 * first letter capitalised. Example: "store_credit" gives "Store credit".
 */
private fun paymentTitle(code: String): String = when (code) {
    "cod" -> "الدفع عند الاستلام"
    "mada" -> "مدى"
    "bank_transfer" -> "تحويل بنكي"
    "pay_at_branch" -> "الدفع في الفرع"
    else -> code.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** The delivery position and the address the device finds for it (requestLocation's state holders). */
private class LocationFields(local: StoreLocalStore) {
    /**
     * True while a lookup runs; the cart page disables its location button meanwhile.
     */
    val locating = mutableStateOf(false)
    val message = mutableStateOf("")
    /**
     * Saved coordinates are restored; with none saved they start at 0.0, which the cart sends as
     * no coordinates.
     */
    val latitude = mutableStateOf(local.deliveryLatitude() ?: 0.0)
    val longitude = mutableStateOf(local.deliveryLongitude() ?: 0.0)
    val country = mutableStateOf(local.deliveryCountry())
    /**
     * City and street start empty, so the cart's location effect changes nothing until a lookup
     * fills them.
     */
    val city = mutableStateOf("")
    val street = mutableStateOf("")
    val district = mutableStateOf(local.deliveryDistrict())
    val postalCode = mutableStateOf(local.deliveryPostalCode())

    /**
     * Hands every holder to requestLocation, which is the one that fills them; the launcher is
     * passed so permission can be requested when it is missing.
     */
    fun request(context: Context, launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, scope: CoroutineScope) =
        requestLocation(context, launcher, scope, locating, message, latitude, longitude, country, city, street, district, postalCode)
}

@Composable
private fun StoreShell.AccountPages() {
    // Each sub-page registers a back handler that returns to the main account page; the main page
    // does not, so back is handled elsewhere there.
    val page = accountPage.value
    if (page != AccountPage.MAIN) BackHandler { accountPage.value = AccountPage.MAIN }
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        if (page != AccountPage.MAIN) BackTitle(accountPageTitle(page)) { accountPage.value = AccountPage.MAIN }
        when (page) {
            AccountPage.MAIN -> AccountMain()
            AccountPage.SIGN_IN -> SignInPage()
            AccountPage.REGISTER -> RegisterPage()
            AccountPage.PROFILE -> ProfilePage()
            // Orders and returns share one list; returns are reached from each order's own page.
            AccountPage.ORDERS, AccountPage.RETURNS -> OrdersPage()
            // The favourites page lists catalogue products whose code is marked true; codes no
            // longer in the catalogue do not appear.
            AccountPage.FAVORITES -> ProductList(data.products.filter { favorites[it.code] == true }) {}
            AccountPage.CUSTOMER_SERVICE -> SupportPage()
            AccountPage.LANGUAGE -> LanguagePage()
            AccountPage.PRIVACY_SECURITY -> PrivacyPage()
            AccountPage.DELIVERY -> DeliveryPage()
            AccountPage.PAYMENTS -> PaymentsPage()
        }
    }
}

@Composable
private fun accountPageTitle(page: AccountPage): String = when (page) {
    AccountPage.MAIN -> tr("الحساب", "Account")
    AccountPage.SIGN_IN -> tr("تسجيل الدخول", "Sign in")
    AccountPage.REGISTER -> tr("إنشاء حساب", "Create account")
    AccountPage.PROFILE -> tr("الملف الشخصي", "Profile")
    AccountPage.ORDERS -> tr("طلباتي", "My orders")
    AccountPage.FAVORITES -> tr("المفضلة", "Favorites")
    AccountPage.RETURNS -> tr("المرتجعات", "Returns")
    AccountPage.CUSTOMER_SERVICE -> tr("خدمة العملاء", "Customer service")
    AccountPage.LANGUAGE -> tr("اللغة", "Language")
    AccountPage.PRIVACY_SECURITY -> tr("الخصوصية والأمان", "Privacy & security")
    AccountPage.DELIVERY -> tr("عنوان التوصيل", "Delivery address")
    AccountPage.PAYMENTS -> tr("طرق الدفع", "Payment methods")
}

@Composable
private fun StoreShell.AccountMain() {
    // Either a saved account or a non-blank token counts as signed in.
    val signedIn = customer.value != null || sessionToken.value.isNotBlank()
    val pages = if (signedIn) {
        listOf(AccountPage.PROFILE, AccountPage.ORDERS, AccountPage.RETURNS, AccountPage.FAVORITES, AccountPage.CUSTOMER_SERVICE,
            AccountPage.DELIVERY, AccountPage.PAYMENTS, AccountPage.LANGUAGE, AccountPage.PRIVACY_SECURITY)
    } else {
        // The register entry is null when the store disables registration, and listOfNotNull drops
        // it from the guest list.
        listOfNotNull(AccountPage.SIGN_IN, AccountPage.REGISTER.takeIf { data.store.customerRegistrationEnabled }, AccountPage.ORDERS,
            AccountPage.FAVORITES, AccountPage.CUSTOMER_SERVICE, AccountPage.DELIVERY, AccountPage.PAYMENTS, AccountPage.LANGUAGE)
    }
    LazyColumn {
        customer.value?.let { item { Text(it.fullName, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp)) } }
        // Rows are keyed by the page's enum name; tapping a row opens that page.
        items(pages, key = { it.name }) { page ->
            Text(accountPageTitle(page), Modifier.fillMaxWidth().clickable { accountPage.value = page }.padding(vertical = 14.dp))
            HorizontalDivider(color = StoreAmazon.Hairline)
        }
    }
}

@Composable
private fun Field(state: MutableState<String>, label: String) {
    // Writes every edit straight into the given state, so the caller reads the typed value from
    // its own holder.
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun StoreShell.SignInPage() {
    val identifier = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Field(identifier, tr("البريد أو الجوال", "Email or phone"))
    Field(password, tr("كلمة المرور", "Password"))
    Button(onClick = {
        scope.launch {
            // The identifier is trimmed but the password is sent exactly as typed. On success
            // signedIn stores the session and returns to the main account page; a refused sign-in
            // shows the server's message.
            runCatching { api.login(identifier.value.trim(), password.value, device) }
                .onSuccess { if (it.succeeded) signedIn(it.sessionToken, it.customer) else notice(it.message) }
                .onFailure { notice(it.message ?: "تعذر تسجيل الدخول") }
        }
    }) { Text(tr("دخول", "Sign in")) }
    // Opens registration, whether or not the store lists it on the main account page for guests.
    TextButton(onClick = { accountPage.value = AccountPage.REGISTER }) { Text(tr("إنشاء حساب", "Create account")) }
}

@Composable
private fun StoreShell.RegisterPage() {
    val fullName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Field(fullName, tr("الاسم الكامل", "Full name"))
    Field(email, tr("البريد الإلكتروني", "Email"))
    Field(phone, tr("الجوال", "Phone"))
    Field(password, tr("كلمة المرور", "Password"))
    Button(onClick = {
        scope.launch {
            // Name, email and phone are trimmed; the password is sent as typed, with the device
            // identifier.
            runCatching { api.register(fullName.value.trim(), email.value.trim(), phone.value.trim(), password.value, device) }
                .onSuccess { if (it.succeeded) signedIn(it.sessionToken, it.customer) else notice(it.message) }
                .onFailure { notice(it.message ?: "تعذر إنشاء الحساب") }
        }
    }) { Text(tr("تسجيل", "Register")) }
}

@Composable
private fun StoreShell.ProfilePage() {
    // Two copies are kept: loaded is the last copy the server returned and draft is the one being
    // edited. Save replaces both with the server's answer.
    val loaded = remember { mutableStateOf(StoreCustomerContact()) }
    val draft = remember { mutableStateOf(StoreCustomerContact()) }
    val serverOutdated = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val codeError = remember { mutableStateOf("") }
    val verifying = remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    val replacement = remember { mutableStateOf("") }
    // Reloads when the session changes; a failure leaves both copies as they were, empty at first.
    LaunchedEffect(sessionToken.value) {
        runCatching { api.contact(sessionToken.value) }.onSuccess { loaded.value = it; draft.value = it }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(draft.value.email + "  " + draft.value.phone + if (draft.value.phoneVerified) " ✓" else "")
        OutlinedTextField(draft.value.fullName, { draft.value = draft.value.copy(fullName = it) }, label = { Text(tr("الاسم الكامل", "Full name")) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(draft.value.city, { draft.value = draft.value.copy(city = it) }, label = { Text(tr("المدينة", "City")) }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(draft.value.whatsApp, { draft.value = draft.value.copy(whatsApp = it) }, label = { Text(tr("واتساب", "WhatsApp")) }, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            scope.launch {
                runCatching { api.saveContact(sessionToken.value, draft.value) }
                    .onSuccess { loaded.value = it; draft.value = it; notice("تم حفظ بياناتك") }
                    .onFailure { notice(it.message ?: "تعذر حفظ البيانات") }
            }
        }) { Text(tr("حفظ", "Save")) }
        // The verification code form is shown only while the saved copy says the phone is not
        // verified.
        if (!loaded.value.phoneVerified) {
            Field(code, tr("رمز التحقق", "Verification code"))
            if (codeError.value.isNotBlank()) Text(codeError.value, color = Color(0xFFD32F2F))
            Button(enabled = !verifying.value, onClick = {
                verify(scope, verifying, code, codeError, api, sessionToken.value, ::notice, loaded, draft, serverOutdated)
            }) { Text(tr("تحقق", "Verify")) }
        }
        Field(current, tr("كلمة المرور الحالية", "Current password"))
        Field(replacement, tr("كلمة المرور الجديدة", "New password"))
        Button(onClick = {
            scope.launch {
                // The new password is sent for both of the last two arguments. Both fields are
                // cleared only after a successful change.
                runCatching { api.changePassword(sessionToken.value, current.value, replacement.value, replacement.value) }
                    .onSuccess { current.value = ""; replacement.value = ""; notice("تم تغيير كلمة المرور") }
                    .onFailure { notice(it.message ?: "تعذر تغيير كلمة المرور") }
            }
        }) { Text(tr("تغيير كلمة المرور", "Change password")) }
    }
}

@Composable
private fun StoreShell.OrdersPage() {
    // Orders cached on the device are shown at once, before the refresh below finishes.
    val orders = remember { mutableStateOf(local.cachedCustomerOrders(slug)) }
    LaunchedEffect(sessionToken.value) {
        // Each order saved on the device for this store gets a fresh status from tracking; when
        // tracking fails it keeps its saved status. Orders are checked one after another.
        val saved = local.orders().filter { it.storeSlug == slug }.map { o ->
            val status = runCatching { api.track(o.orderNo, o.trackingToken).first }.getOrDefault(o.status)
            CustomerOrder(o.storeSlug, data.store.storeName, o.orderNo, o.trackingToken, o.total, status, o.createdAt)
        }
        // A guest gets no account orders; a failed fetch also gives none.
        val mine = if (sessionToken.value.isBlank()) emptyList() else runCatching { api.orders(sessionToken.value) }.getOrDefault(emptyList())
        // Account orders come first, so when an order number is both in the account and on the
        // device, the account's copy is kept.
        val all = (mine + saved).distinctBy { it.orderNo }
        // An empty refresh does not wipe a non-empty list. Example: offline, with no saved orders
        // and a cached list of three, the three stay on screen and in the cache.
        if (all.isNotEmpty() || orders.value.isEmpty()) {
            orders.value = all
            local.saveCustomerOrders(slug, all)
        }
    }
    LazyColumn {
        if (orders.value.isEmpty()) item { Text(tr("لا طلبات بعد", "No orders yet"), Modifier.padding(16.dp)) }
        items(orders.value, key = { it.orderNo }) { order ->
            Box(Modifier.fillMaxWidth().clickable { selectedOrder.value = order }) { OrderRowContent(data.store, order).Content() }
            HorizontalDivider(color = StoreAmazon.Hairline)
        }
    }
}

@Composable
private fun StoreShell.OrderPage(order: CustomerOrder) {
    val store = data.store
    // Every holder is keyed on the order, so opening another order starts with fresh state.
    val tracking = remember(order) { mutableStateOf<StoreDeliveryTracking?>(null) }
    val loading = remember(order) { mutableStateOf(true) }
    val refreshing = remember(order) { mutableStateOf(false) }
    val loadError = remember(order) { mutableStateOf<String?>(null) }
    val rating = remember(order) { mutableIntStateOf(0) }
    val ratingComment = remember(order) { mutableStateOf("") }
    val sendingRating = remember(order) { mutableStateOf(false) }
    val offline = remember(order) { mutableStateOf(false) }
    val messages = remember(order) { mutableStateOf<List<StoreDeliveryChatMessage>>(emptyList()) }
    val chatText = remember(order) { mutableStateOf("") }
    val sendingChat = remember(order) { mutableStateOf(false) }
    val returns = remember(order) { mutableStateOf<StoreOrderReturns?>(null) }
    val returnFormOpen = remember(order) { mutableStateOf(false) }
    // The result callback is empty; the launcher is only passed to the location update helper,
    // which requests permission with it.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    LaunchedEffect(order) {
        // The refresh fills tracking, status, rating, offline flag and chat messages, then the
        // return details are fetched; a failed return fetch leaves that section hidden.
        storeOrderTrackingScreenRefresh(tracking, loading, refreshing, loadError, api, order, local, rating, offline, messages, false)
        runCatching { api.orderReturns(order.orderNo, order.trackingToken) }.onSuccess { returns.value = it }
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            BackTitle(order.orderNo) { selectedOrder.value = null }
            val t = tracking.value
            // The live tracking status is used when present, otherwise the status kept with the
            // order.
            Text((t?.status ?: order.status) + " • " + money(order.total), fontWeight = FontWeight.Bold)
            if (offline.value) Text(tr("تعرض آخر حالة محفوظة", "Showing the last saved status"), fontSize = 12.sp)
            // A load error is shown only while no tracking has been loaded.
            loadError.value?.let { if (t == null) Text(it) }
            // The arrival estimate is shown only when it is above zero minutes.
            t?.etaMinutes?.takeIf { it > 0 }?.let { Text(tr("الوصول خلال $it دقيقة", "Arrives in $it min")) }
            t?.courier?.let { Text(tr("المندوب: ", "Courier: ") + it.name + " " + it.phone) }
            // Sending a location needs loaded tracking and a store that allows customer location.
            if (t != null && store.customerLocationEnabled) {
                TextButton(onClick = {
                    storeOrderTrackingScreenRequestLocationUpdate(context, locationPermission, scope, snackbar, api, order, local, tracking)
                }) { Text(tr("أرسل موقعي للمندوب", "Send my location")) }
            }
        }
        // Chat is shown only when both the order's tracking and the store allow it.
        if (tracking.value?.chatEnabled == true && store.deliveryChatEnabled) {
            items(messages.value, key = { "chat-" + it.messageId }) { m -> Text("${m.displayName}: ${m.message}") }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(chatText.value, { chatText.value = it }, label = { Text(tr("رسالة للمندوب", "Message the courier")) }, modifier = Modifier.weight(1f))
                    // Send is disabled while a message is sending or the box is blank; the trimmed
                    // text is sent.
                    TextButton(enabled = !sendingChat.value && chatText.value.isNotBlank(), onClick = {
                        sendingChat.value = true
                        scope.launch { sendDeliveryChatMessage(api, order, chatText.value.trim(), local, chatText, messages, snackbar, sendingChat) }
                    }) { Text(tr("إرسال", "Send")) }
                }
            }
        }
        // Courier rating is shown only when tracking allows it and the store enables it.
        if (tracking.value?.canRateCourier == true && store.courierRatingEnabled) item {
            Row { (1..5).forEach { n -> TextButton(onClick = { rating.intValue = n }) { Text(if (n <= rating.intValue) "★" else "☆") } } }
            OutlinedTextField(ratingComment.value, { ratingComment.value = it }, label = { Text(tr("تعليق على المندوب", "About the courier")) }, modifier = Modifier.fillMaxWidth())
            // The rating button stays disabled until at least one star is chosen; the action
            // receives every holder, so it can refresh the page after rating.
            Button(enabled = !sendingRating.value && rating.intValue > 0, onClick = {
                sendingRating.value = true
                val action = RateCourierAction(api, order, rating, ratingComment, snackbar, tracking, loading, refreshing, loadError, local, offline, messages, sendingRating)
                scope.launch { action.submit() }
            }) { Text(tr("قيّم المندوب", "Rate the courier")) }
        }
        returns.value?.let { r ->
            item {
                StoreHomeSectionHeader(tr("الإرجاع", "Returns"), r.message, onMore = null)
                r.requests.forEach { Text("${it.statusText.ifBlank { it.status }} • ${it.reason}") }
                // The button opens and closes the return form; it appears only when the server
                // says a return may be requested.
                if (r.canRequest) TextButton(onClick = { returnFormOpen.value = !returnFormOpen.value }) { Text(tr("طلب إرجاع", "Request a return")) }
            }
            if (returnFormOpen.value) item { ReturnForm(order, r, returns, returnFormOpen) }
        }
    }
}

@Composable
private fun StoreShell.ReturnForm(order: CustomerOrder, r: StoreOrderReturns, returns: MutableState<StoreOrderReturns?>, formOpen: MutableState<Boolean>) {
    // Chosen lines are keyed as product code and variant id joined by "|", so variants of one
    // product are chosen separately.
    val chosen = remember { mutableStateMapOf<String, Boolean>() }
    // The first reason offered is chosen at first; with no reasons the reason is empty.
    val reason = remember { mutableStateOf(r.reasons.firstOrNull().orEmpty()) }
    val note = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    Column {
        // Lines with nothing left to return are not listed.
        r.lines.filter { it.returnable > 0 }.forEach { line ->
            val lineKey = "${line.productCode}|${line.variantId}"
            // Tapping toggles the line; a line never tapped reads as null and becomes chosen.
            Row(Modifier.clickable { chosen[lineKey] = chosen[lineKey] != true }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = chosen[lineKey] == true, onClick = { chosen[lineKey] = chosen[lineKey] != true })
                // Returnable amount without trailing zeros. Example: 2.0 shows as "2" and 1.5 as
                // "1.5".
                Text("${line.productName} × ${DecimalFormat("#.##").format(line.returnable)}")
            }
        }
        r.reasons.forEach { option ->
            Row(Modifier.clickable { reason.value = option }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = reason.value == option, onClick = { reason.value = option })
                Text(option)
            }
        }
        Field(note, tr("ملاحظة", "Note"))
        // Enabled only when at least one line is chosen and no request is being sent.
        Button(enabled = !sending.value && chosen.values.any { it }, onClick = {
            sending.value = true
            val lines = r.lines.filter { chosen["${it.productCode}|${it.variantId}"] == true }.map { Triple(it.productCode, it.variantId, it.returnable) }
            scope.launch {
                // The first argument lets the helper clear the sending flag; the returns and form
                // holders are passed so it can update the section and close the form.
                submitOrderReturn({ sending.value = false }, api, order.orderNo, order.trackingToken, lines, reason.value, note.value.trim(), ::notice, returns, formOpen)
            }
        }) { Text(tr("أرسل طلب الإرجاع", "Send return request")) }
    }
}

@Composable
private fun StoreShell.SupportPage() {
    val store = data.store
    val message = remember { mutableStateOf("") }
    // The ticket kind stays "inquiry"; no control on this page changes it.
    val kind = remember { mutableStateOf("inquiry") }
    val orderNo = remember { mutableStateOf("") }
    val guestName = remember { mutableStateOf(customer.value?.fullName.orEmpty()) }
    val guestContact = remember { mutableStateOf(customer.value?.phone.orEmpty()) }
    val sending = remember { mutableStateOf(false) }
    val tickets = remember { mutableStateOf<List<StoreSupportTicket>>(emptyList()) }
    LaunchedEffect(sessionToken.value) {
        // A guest's tickets are fetched by device alone, with the token passed as null.
        runCatching { api.supportTickets(device, sessionToken.value.ifBlank { null }) }.onSuccess { tickets.value = it }
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            // Guest name and contact fields appear only when no account is loaded; for a customer
            // they start from the account.
            if (customer.value == null) {
                Field(guestName, tr("الاسم", "Name"))
                Field(guestContact, tr("الجوال أو البريد", "Phone or email"))
            }
            Field(orderNo, tr("رقم الطلب (اختياري)", "Order number (optional)"))
            Field(message, tr("رسالتك", "Your message"))
            Button(enabled = !sending.value, onClick = {
                sendTicket(scope, sending, message, snackbar, api, device, sessionToken.value, kind, orderNo, guestName, guestContact, tickets)
            }) { Text(tr("إرسال", "Send")) }
            Row {
                // Uses the support email, else the store's general email, and hides the button
                // when both are blank.
                store.supportEmail.ifBlank { store.email }.takeIf { it.isNotBlank() }?.let { email ->
                    TextButton(onClick = { mailStore(email, store, message, context, scope, snackbar) }) { Text(tr("راسلنا بالبريد", "Email us")) }
                }
                // Uses the support number, else the store phone, and hides the button when both
                // are blank.
                store.supportWhatsApp.ifBlank { store.phone }.takeIf { it.isNotBlank() }?.let { phone ->
                    TextButton(onClick = { whatsappStore(phone, store, message, context, scope, snackbar) }) { Text(tr("واتساب", "WhatsApp")) }
                }
            }
        }
        // Each ticket shows its message, its status and, when present, the reply.
        items(tickets.value, key = { "ticket-" + it.ticketId }) { t ->
            Column(Modifier.padding(vertical = 6.dp)) {
                Text(t.message, fontWeight = FontWeight.Bold)
                Text(t.status + if (t.reply.isNotBlank()) " • " + t.reply else "", fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun LanguagePage() {
    // The holder provided by StorefrontRoot; change there updates the state and saves the choice.
    val language = LocalStoreLanguage.current
    StoreLanguage.entries.forEach { option ->
        Row(Modifier.fillMaxWidth().clickable { language.change(option) }, verticalAlignment = Alignment.CenterVertically) {
            // Tapping the row or the radio button both pick this option.
            RadioButton(selected = language.current == option, onClick = { language.change(option) })
            Text(option.nativeName)
        }
    }
}

@Composable
private fun StoreShell.PrivacyPage() {
    Text(tr("تُحفظ بياناتك على هذا الجهاز ولدى المتجر فقط.", "Your data is kept on this device and by the store only."), Modifier.padding(vertical = 8.dp))
    // Sign-out clears the saved session and both shared holders, so every effect keyed on the
    // token runs again as a guest, and the account tab returns to its main page.
    Button(onClick = {
        local.clearCustomerSession()
        sessionToken.value = ""
        customer.value = null
        accountPage.value = AccountPage.MAIN
    }) { Text(tr("تسجيل الخروج", "Sign out")) }
}

@Composable
private fun StoreShell.DeliveryPage() {
    val address = remember { mutableStateOf(local.deliveryAddress()) }
    val city = remember { mutableStateOf(local.deliveryCity()) }
    Field(address, tr("العنوان", "Address"))
    Field(city, tr("المدينة", "City"))
    // Address and city are saved as typed, keeping the stored coordinates. The shared city, which
    // the message poll was given, gets the trimmed city.
    Button(onClick = {
        local.saveDeliveryDestination(address.value, city.value, local.deliveryLatitude(), local.deliveryLongitude())
        deliveryCity.value = city.value.trim()
        scope.launch { showAddressSavedSnackbar(snackbar) }
    }) { Text(tr("حفظ العنوان", "Save address")) }
}

@Composable
private fun StoreShell.PaymentsPage() {
    // The preferred method is saved as soon as a row is tapped; there is no separate save button.
    val preferred = remember { mutableStateOf(local.preferredPaymentMethod()) }
    data.store.enabledPaymentMethods.forEach { code ->
        Row(Modifier.fillMaxWidth().clickable { preferred.value = code; local.savePreferredPaymentMethod(code) }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = preferred.value == code, onClick = { preferred.value = code; local.savePreferredPaymentMethod(code) })
            PaymentMethodRow(PaymentMethodUi(paymentTitle(code), "", Icons.Default.CreditCard))()
        }
    }
}

@Composable
private fun StoreShell.InboxPage() {
    // Messages are turned into inbox items and shown newest first.
    val items = storeMessages.value.map(StoreInboxItem::fromMessage).sortedByDescending { it.at }
    Column {
        BackTitle(tr("الرسائل", "Inbox")) { inboxOpen.value = false }
        LazyColumn {
            if (items.isEmpty()) item { Text(tr("لا رسائل", "No messages"), Modifier.padding(16.dp)) }
            items(items, key = { it.id }) { item ->
                Column(Modifier.fillMaxWidth().clickable {
                    // Opening an item hands every holder to the helper, which marks it read and
                    // may open a product, deals, a category, the assistant or an account page.
                    storeShellOpenInboxItem(data, local, inboxRead, inboxOpen, selectedProduct, dealsPage, hostNavigationExpanded, assistantOpen,
                        accountEntryPage, accountEntryToken, tab, category, subCategory, context, item)
                }.padding(12.dp)) {
                    // Unread items are bold; read ids come from the shared set loaded from the
                    // device.
                    Text(item.title, fontWeight = if (item.id in inboxRead.value) FontWeight.Normal else FontWeight.Bold)
                    Text(item.body, fontSize = 12.sp)
                }
                HorizontalDivider(color = StoreAmazon.Hairline)
            }
        }
    }
}

@Composable
private fun StoreShell.AssistantPage() {
    val layout = data.store.homeLayout
    // The products named by the assistant's last answer, shown as chips above the conversation.
    val found = remember { mutableStateOf<List<StoreProduct>>(emptyList()) }
    Column {
        BackTitle(layout.aiTitle) { assistantOpen.value = false }
        if (found.value.isNotEmpty()) {
            LazyRow { items(found.value, key = { "ai-" + it.code }) { p -> AssistChip(onClick = { selectedProduct.value = p }, label = { Text(p.displayName) }, modifier = Modifier.padding(4.dp)) } }
        }
        Box(Modifier.weight(1f)) {
            AiModeScreen(
                suggestions = layout.aiPrompts.map { AiModeSuggestion(it) },
                tasks = emptyList(),
                unlockHint = "store:$slug",
                textColor = StoreAmazon.Ink,
                accentColor = parseStoreColor(data.store.accentColor) ?: StoreAmazon.Link,
                ask = { question, _, history ->
                    val (reply, codes) = api.askAi(
                        question, history.filterNot { it.failed }.map { it.fromUser to it.text }, recentlyViewed.value,
                        favorites.filterValues { it }.keys.toList(), cartLines().map { it.product.code }, searches.toList(), device, sessionToken.value,
                    )
                    found.value = codes.mapNotNull { code -> data.products.firstOrNull { it.code == code } }
                    reply
                },
            )
        }
    }
}
