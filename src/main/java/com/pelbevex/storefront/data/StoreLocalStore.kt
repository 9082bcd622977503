/*
 * Keeps a storefront's offline state on the device, split by namespace into one SharedPreferences
 * file and one bootstrap JSON file under the app's files directory. Most values are plain
 * preference entries read back with empty, zero or null defaults. Orders, pending checkouts,
 * tracking and chat are stored as JSON text and rebuilt through each model's fromJson. Every read
 * that parses JSON is wrapped in runCatching, so a corrupt or missing entry yields null or an
 * empty list instead of an exception. Writes use apply, so they are queued asynchronously while
 * later reads in the same process already see the new values.
 */
package com.pelbevex.storefront.data

import android.content.Context
import com.pelbevex.storefront.model.CartLine
import com.pelbevex.storefront.model.CustomerAccount
import com.pelbevex.storefront.model.CustomerCheckout
import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.LocalOrder
import com.pelbevex.storefront.model.PendingCheckout
import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreDeliveryChatMessage
import com.pelbevex.storefront.model.StoreDeliveryTracking
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances built with the same namespace share storage, while different namespaces never see each
 * other's keys or bootstrap file.
 */
class StoreLocalStore(context: Context, namespace: String = "default") {
    private val appContext = context.applicationContext
    /**
     * Trims the namespace, substitutes "default" when it is blank, then replaces every character
     * other than letters, digits, dot, underscore and hyphen with an underscore, so " shop A/1 "
     * becomes "shop_A_1" and can be used in both the preference name and the directory path.
     */
    private val safeNamespace = namespace.trim().ifBlank { "default" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
    private val prefs = appContext.getSharedPreferences("pelbevex_store_$safeNamespace", Context.MODE_PRIVATE)
    private val bootstrapFile = File(appContext.filesDir, "store-offline/$safeNamespace/bootstrap.json")

    fun customerSessionToken(): String = prefs.getString("customer_session", "").orEmpty()

    /**
     * A missing, blank or unparsable stored account all give null.
     */
    fun customerAccount(): CustomerAccount? = runCatching {
        prefs.getString("customer_account", null)?.takeIf(String::isNotBlank)?.let { CustomerAccount.fromJson(JSONObject(it)) }
    }.getOrNull()

    fun lastSuccessfulLoginAt(): Long = prefs.getLong("customer_last_login_at", 0)

    fun lastSuccessfulSyncAt(): Long = prefs.getLong("store_last_sync_at", 0)

    /**
     * The token is always stored, while a null account removes the saved account but leaves the
     * previous login time untouched.
     */
    fun saveCustomerSession(token: String, account: CustomerAccount?) {
        val editor = prefs.edit().putString("customer_session", token)
        if (account == null) {
            editor.remove("customer_account")
        } else {
            editor.putString("customer_account", JSONObject()
                .put("customerId", account.customerId)
                .put("fullName", account.fullName)
                .put("email", account.email)
                .put("phone", account.phone)
                .put("createdAt", account.createdAt)
                .toString())
            // The login time is refreshed only when an account is given and the token is not
            // blank.
            if (token.isNotBlank()) editor.putLong("customer_last_login_at", System.currentTimeMillis())
        }
        editor.apply()
    }

    /**
     * toSet copies the stored set so callers hold their own instance.
     */
    fun readInboxIds(): Set<String> = prefs.getStringSet("inbox_read", emptySet()).orEmpty().toSet()

    fun saveReadInboxIds(ids: Set<String>) {
        // Stores at most 400 ids, taken from the end of the set's iteration order.
        prefs.edit().putStringSet("inbox_read", ids.toList().takeLast(400).toSet()).apply()
    }

    /**
     * Each id has its own preference key, and zero means that ad was never marked seen.
     */
    fun adSeenAt(id: String): Long = prefs.getLong("ad_seen_$id", 0)

    fun markAdSeen(id: String) {
        prefs.edit().putLong("ad_seen_$id", System.currentTimeMillis()).apply()
    }

    /**
     * Falls back to "ar" when no language has been saved.
     */
    fun language(): String = prefs.getString("store_language", "ar").orEmpty()

    fun saveLanguage(code: String) {
        prefs.edit().putString("store_language", code).apply()
    }

    fun markSuccessfulSync() {
        prefs.edit().putLong("store_last_sync_at", System.currentTimeMillis()).apply()
    }

    /**
     * Only the session, account and login time are cleared, and the sync time, favorites, orders
     * and delivery destination stay.
     */
    fun clearCustomerSession() {
        prefs.edit().remove("customer_session").remove("customer_account").remove("customer_last_login_at").apply()
    }

    // Prefers the file copy and falls back to the copy kept in preferences.
    fun cachedBootstrap(): StoreBootstrap? = runCatching {
        // A missing or empty file, or blank file contents, falls through to the preference copy,
        // while any read or parse error makes the whole call return null.
        val raw = bootstrapFile.takeIf(File::exists)?.takeIf { it.length() > 0 }?.readText(Charsets.UTF_8)?.takeIf(String::isNotBlank)
            ?: prefs.getString("store_bootstrap", null)?.takeIf(String::isNotBlank)
        raw?.let { StoreBootstrap.fromJson(JSONObject(it)) }
    }.getOrNull()

    fun saveBootstrap(value: StoreBootstrap) {
        val raw = value.toJson().toString()
        // Writes to a temporary file first, then moves it over the old one.
        runCatching {
            // Failures in the file write are swallowed, so the preference copy below is always
            // written and keeps cachedBootstrap working when the file is absent.
            bootstrapFile.parentFile?.mkdirs()
            val temporary = File(bootstrapFile.parentFile, "bootstrap.tmp")
            temporary.writeText(raw, Charsets.UTF_8)
            // Deleting first lets the rename take the old name, and if the rename then fails no
            // file remains and reads use the preference copy.
            if (bootstrapFile.exists()) bootstrapFile.delete()
            temporary.renameTo(bootstrapFile)
        }
        // Saving a bootstrap also counts as a successful sync, setting the same timestamp that
        // markSuccessfulSync sets.
        prefs.edit()
            .putString("store_bootstrap", raw)
            .putLong("store_last_sync_at", System.currentTimeMillis())
            .apply()
    }

    fun preferredPaymentMethod(): String = prefs.getString("preferred_payment_method", "").orEmpty()

    fun savePreferredPaymentMethod(value: String) {
        prefs.edit().putString("preferred_payment_method", value).apply()
    }

    fun deliveryAddress(): String = prefs.getString("delivery_address", "").orEmpty()
    fun deliveryCity(): String = prefs.getString("delivery_city", "").orEmpty()
    fun deliveryCountry(): String = prefs.getString("delivery_country", "").orEmpty()
    fun deliveryStreet(): String = prefs.getString("delivery_street", "").orEmpty()
    fun deliveryDistrict(): String = prefs.getString("delivery_district", "").orEmpty()
    fun deliveryPostalCode(): String = prefs.getString("delivery_postal_code", "").orEmpty()
    fun deliveryDetails(): String = prefs.getString("delivery_details", "").orEmpty()
    /**
     * Coordinates are kept as strings, and a missing or non-numeric value gives null.
     */
    fun deliveryLatitude(): Double? = prefs.getString("delivery_latitude", null)?.toDoubleOrNull()
    fun deliveryLongitude(): Double? = prefs.getString("delivery_longitude", null)?.toDoubleOrNull()

    /**
     * Omitted optional fields default to their currently stored values, so a call passing only
     * address, city and coordinates keeps country, street, district, postal code and details as
     * they were.
     */
    fun saveDeliveryDestination(
        address: String,
        city: String,
        latitude: Double?,
        longitude: Double?,
        country: String = deliveryCountry(),
        street: String = deliveryStreet(),
        district: String = deliveryDistrict(),
        postalCode: String = deliveryPostalCode(),
        details: String = deliveryDetails()
    ) {
        // Every text field is trimmed before it is stored.
        val editor = prefs.edit()
            .putString("delivery_address", address.trim())
            .putString("delivery_city", city.trim())
            .putString("delivery_country", country.trim())
            .putString("delivery_street", street.trim())
            .putString("delivery_district", district.trim())
            .putString("delivery_postal_code", postalCode.trim())
            .putString("delivery_details", details.trim())
        // A null coordinate removes its key so the getter returns null rather than an earlier
        // position.
        if (latitude == null) editor.remove("delivery_latitude") else editor.putString("delivery_latitude", latitude.toString())
        if (longitude == null) editor.remove("delivery_longitude") else editor.putString("delivery_longitude", longitude.toString())
        editor.apply()
    }

    fun clearDeliveryDestination() {
        prefs.edit()
            .remove("delivery_address")
            .remove("delivery_city")
            .remove("delivery_country")
            .remove("delivery_street")
            .remove("delivery_district")
            .remove("delivery_postal_code")
            .remove("delivery_details")
            .remove("delivery_latitude")
            .remove("delivery_longitude")
            .apply()
    }

    // Codes are stored joined by the ASCII unit separator.
    fun recentlyViewedCodes(): List<String> = prefs.getString("recently_viewed", "").orEmpty().split('\u001F').filter(String::isNotBlank)

    fun recordViewed(code: String): List<String> {
        // Puts the code first, drops earlier entries equal to it ignoring case, and keeps 24
        // entries, so with stored [b, A, c], recording "a" gives [a, b, c].
        val next = (listOf(code) + recentlyViewedCodes().filterNot { it.equals(code, true) }).take(24)
        prefs.edit().putString("recently_viewed", next.joinToString("\u001F")).apply()
        return next
    }

    fun favoriteCodes(): Set<String> = prefs.getStringSet("favorites", emptySet()).orEmpty().toSet()

    fun saveFavoriteCodes(values: Set<String>) {
        prefs.edit().putStringSet("favorites", values.toSet()).apply()
    }

    fun orders(): List<LocalOrder> = runCatching {
        val array = JSONArray(prefs.getString("orders", "[]"))
        List(array.length()) { LocalOrder.fromJson(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun addOrder(order: LocalOrder) {
        // The new order goes first, any stored order with the same orderNo is dropped, and only 50
        // are kept.
        val next = (listOf(order) + orders().filterNot { it.orderNo == order.orderNo }).take(50)
        prefs.edit().putString("orders", JSONArray().apply { next.forEach { put(it.toJson()) } }.toString()).apply()
    }

    fun replaceOrder(order: LocalOrder) {
        // Only replaces a stored order with a matching orderNo, so an order not already stored is
        // not added.
        val next = orders().map { if (it.orderNo == order.orderNo) order else it }
        prefs.edit().putString("orders", JSONArray().apply { next.forEach { put(it.toJson()) } }.toString()).apply()
    }

    fun cachedCustomerOrders(storeSlug: String): List<CustomerOrder> = runCatching {
        // A blank slug maps to the same "default" key that saveCustomerOrders uses.
        val key = "customer_orders_${storeSlug.ifBlank { "default" }}"
        val array = JSONArray(prefs.getString(key, "[]"))
        List(array.length()) { CustomerOrder.fromJson(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun saveCustomerOrders(storeSlug: String, orders: List<CustomerOrder>) {
        val key = "customer_orders_${storeSlug.ifBlank { "default" }}"
        // Keeps only the first 100 orders of the given list.
        prefs.edit().putString(key, JSONArray().apply { orders.take(100).forEach { put(it.toJson()) } }.toString()).apply()
    }

    fun cachedDeliveryTracking(orderNo: String): StoreDeliveryTracking? = runCatching {
        // Each order's tracking has its own key built from orderNo, matching the key
        // saveDeliveryTracking writes.
        prefs.getString("delivery_tracking_$orderNo", null)?.let { StoreDeliveryTracking.fromJson(JSONObject(it)) }
    }.getOrNull()

    fun saveDeliveryTracking(value: StoreDeliveryTracking) {
        prefs.edit().putString("delivery_tracking_${value.orderNo}", value.toJson().toString()).apply()
    }

    fun cachedDeliveryChat(orderNo: String): List<StoreDeliveryChatMessage> = runCatching {
        val array = JSONArray(prefs.getString("delivery_chat_$orderNo", "[]"))
        List(array.length()) { StoreDeliveryChatMessage.fromJson(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun saveDeliveryChat(orderNo: String, messages: List<StoreDeliveryChatMessage>) {
        // Keeps only the last 200 messages of the given list.
        prefs.edit().putString("delivery_chat_$orderNo", JSONArray().apply { messages.takeLast(200).forEach { put(it.toJson()) } }.toString()).apply()
    }

    fun pendingCheckouts(): List<PendingCheckout> = runCatching {
        val array = JSONArray(prefs.getString("pending_checkouts", "[]"))
        List(array.length()) { PendingCheckout.fromJson(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun enqueuePendingCheckout(storeSlug: String, checkout: CustomerCheckout, lines: List<CartLine>): PendingCheckout {
        // Cart lines are reduced to pairs of product cartKey and quantity, and a random UUID
        // becomes the id later passed to removePendingCheckout.
        val item = PendingCheckout(UUID.randomUUID().toString(), storeSlug, checkout, lines.map { it.product.cartKey to it.quantity }, System.currentTimeMillis())
        // New checkouts go at the end and only the last 50 are kept, so the oldest are dropped
        // first.
        val next = (pendingCheckouts() + item).takeLast(50)
        savePending(next)
        return item
    }

    fun removePendingCheckout(id: String) {
        // An unknown id leaves the list unchanged, though it is still written back.
        savePending(pendingCheckouts().filterNot { it.id == id })
    }

    /**
     * Rewrites the whole queue as one JSON array on every change.
     */
    private fun savePending(values: List<PendingCheckout>) {
        prefs.edit().putString("pending_checkouts", JSONArray().apply { values.forEach { put(it.toJson()) } }.toString()).apply()
    }
}
