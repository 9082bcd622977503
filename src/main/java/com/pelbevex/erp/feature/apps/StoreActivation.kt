/*
 * Calls the storefront visibility endpoints and shows the store's state as a card, a list row and
 * a bottom sheet. Both suspend functions build a StoreVisibilityState from the response's visible
 * flag and the reasons that parseReasons extracts. Loading turns any failure into null, while
 * activation turns it into an IllegalStateException whose message comes from serverMessage. The
 * composables hold no state of their own: the caller passes in the state (or null), hasStore and
 * busy, runs activateStore itself, and feeds the new state and busy flag back in. The card and the
 * sheet treat a null state as granted.
 */
package com.pelbevex.erp.feature.apps

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.network.ApiException
import org.json.JSONObject

/**
 * Turns the optional reasons array into (code, message) pairs, keeping their order. A missing
 * array gives an empty list and entries that are not objects are skipped, so ["x",
 * {"code":"a","message":"m"}] yields the single pair ("a", "m"). Missing fields come back blank,
 * and the composables filter blank messages out later.
 */
private fun parseReasons(json: JSONObject): List<Pair<String, String>> {
    val arr = json.optJSONArray("reasons") ?: return emptyList()
    return buildList {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            add(Pair(o.optString("code"), o.optString("message")))
        }
    }
}

/** Fetches the store visibility state from the backend; null on any failure. */
suspend fun loadStoreVisibility(graph: AppGraph, tenant: String): StoreVisibilityState? = runCatching {
    // Encoding the tenant keeps a value containing slashes or spaces inside one path segment. Any
    // exception from the request or from building the state is caught by runCatching and becomes
    // null, so callers cannot tell a network failure from a parse failure.
    val res = graph.apiClient.get("/api/v1/storefront/tenant/${Uri.encode(tenant)}/visibility")
    // A response without a visible field reads as false here.
    StoreVisibilityState(
        res.body.optBoolean("visible"),
        parseReasons(res.body),
    )
}.getOrNull()

/**
 * Extracts a readable message from a failed request: the `message` field of a JSON
 * error body, a permission message for 401, or else the raw error text.
 */
/** The same text, in the extension form that the other modules call. */
fun Throwable.serverMessage(): String = serverMessage(this)

@JvmName("serverMessageOf")
fun serverMessage(t: Throwable): String {
    // A null exception message is treated as empty, so the JSON attempt below fails quietly
    // instead of throwing.
    val raw = t.message ?: ""
    // JSONObject throws on anything that is not a JSON object, and runCatching plus orEmpty turn
    // that into an empty result. Plain-text errors therefore fall through to the checks below. For
    // example, raw {"message":"Denied"} returns "Denied", while raw "timeout" returns "timeout".
    val parsed = runCatching { JSONObject(raw).optString("message") }.getOrNull().orEmpty()
    if (parsed.isNotBlank()) return parsed
    return when {
        // The 401 text is used only when the body carried no usable message, so a message supplied
        // by the server always wins over the fixed permission text.
        t is ApiException && t.statusCode == 401 -> "ليست لديك صلاحية إدارة المتجر."
        // Blank raw text, including a null message, gets a fixed connection-failure text instead
        // of an empty string.
        raw.isBlank() -> "تعذر الاتصال بالخادم."
        else -> raw
    }
}

/**
 * Calls POST storefront/tenant/{tenant}/activate. A failure is replaced by an
 * [IllegalStateException] carrying the message from [serverMessage].
 */
suspend fun activateStore(graph: AppGraph, tenant: String): Result<StoreVisibilityState> =
    runCatching {
        // Sends an empty JSON body. The response is parsed exactly as in loadStoreVisibility, so
        // the caller can replace its current state with the returned value.
        val res = graph.apiClient.post("/api/v1/storefront/tenant/${Uri.encode(tenant)}/activate", JSONObject())
        // The recover block always throws, and recoverCatching captures that throw, so a failure
        // stays a failure but now carries a readable message. A success passes through untouched.
        StoreVisibilityState(
            res.body.optBoolean("visible"),
            parseReasons(res.body),
        )
    }.recoverCatching { throw IllegalStateException(serverMessage(it)) }

/* ─── Components ──────────────────────────────────────────────────────────── */

/** Card describing the store state, with an activate button when the store is granted. */
@Composable
fun StoreActivationCard(
    state: StoreVisibilityState?,
    hasStore: Boolean,
    busy: Boolean,
    onActivate: () -> Unit,
) {
    // A null state, meaning the load failed, counts as granted, so the activate button still
    // appears and the text below says the state could not be determined.
    val granted = state?.granted ?: true
    // Order matters: not granted is checked before hasStore, so a tenant without a grant sees the
    // not-granted title even if a store exists.
    val title = when {
        !granted -> "المتجر الإلكتروني غير ممنوح"
        hasStore -> "متجرك لا يظهر للعملاء"
        else -> "لا يوجد متجر إلكتروني بعد"
    }
    // Only the non-blank message half of each pair is shown; codes are dropped.
    val reasons = state?.reasons.orEmpty().map { it.second }.filter { it.isNotBlank() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Storefront,
                contentDescription = null,
                modifier = Modifier
                    .size(34.dp)
                    .background(Color(0x140F3D3E), RoundedCornerShape(10.dp))
                    .padding(7.dp),
                tint = if (granted) Color(0xFF0F3D3E) else Color(0xFFC96442),
            )
            Spacer(Modifier.width(10.dp))
            Text(title, color = Color(0xFF1F2A2A), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        when {
            // At most four reasons are listed. The unknown-state line appears only when state is
            // null, and a non-null state with no reasons shows nothing here.
            reasons.isNotEmpty() -> reasons.take(4).forEach {
                Text("• $it", color = Color(0xFF5F6B6B), fontSize = 12.5.sp)
            }
            state == null -> Text(
                "تعذرت معرفة حالة المتجر من الخادم الآن.",
                color = Color(0xFF5F6B6B),
                fontSize = 12.5.sp,
            )
        }

        if (granted) {
            Text(
                "التفعيل ينشر المتجر باسم المنشأة (توصيل، استلام، دفع عند الاستلام)، ويُعدَّل لاحقًا من إعدادات المتجر الإلكتروني.",
                color = Color(0xFF5F6B6B),
                fontSize = 12.sp,
            )
            // While busy the button is disabled and its label becomes a spinner, so onActivate
            // cannot fire again until the caller clears busy.
            Button(
                onClick = onActivate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F3D3E)),
            ) {
                if (busy) CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                ) else Text("تفعيل المتجر")
            }
        } else {
            // Without a grant there is no button, only a note that the grant comes from platform
            // administration.
            Text(
                "منح المتجر من إدارة منصة NOVARA.",
                color = Color(0xFF5F6B6B),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * List row for the e-commerce store. The subtitle reflects [granted] and [hasStore].
 */
@Composable
fun InactiveStoreRow(
    hasStore: Boolean,
    granted: Boolean,
    onClick: () -> Unit,
) {
    // The whole row is clickable. Unlike the card, it receives granted directly and has no
    // null-state case.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(Color(0xFF0F3D3E), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Storefront,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Color.White,
            )
        }
        // weight(1f) gives the text column the width left after the 56dp icon box, and heightIn
        // caps it at the icon's height.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(max = 56.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "المتجر الإلكتروني",
                color = Color(0xFF1F2A2A),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Spacer(Modifier.height(2.dp))
            // Same precedence as the card title: not granted first, then hasStore, then the
            // general description.
            Text(
                text = when {
                    !granted -> "غير ممنوح بعد."
                    hasStore -> "متجرك لا يظهر للعملاء الآن."
                    else -> "متجر إلكتروني: تصفّح المنتجات والطلب والدفع من الجوال."
                },
                color = Color(0xFF5F6B6B),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
            )
        }
    }
}

/** Bottom sheet with the store details; the button activates the store and closes the sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreActivationSheet(
    state: StoreVisibilityState?,
    hasStore: Boolean,
    busy: Boolean,
    onActivate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Uses the same null-means-granted rule and the same reason filtering as StoreActivationCard.
    val granted = state?.granted ?: true
    val reasons = state?.reasons.orEmpty().map { it.second }.filter { it.isNotBlank() }
    // skipPartiallyExpanded opens the sheet fully instead of stopping at a partial height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, bottom = 28.dp),
        ) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(
                    modifier = Modifier
                        .size(68.dp)
                        .background(Color(0xFF0F3D3E), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Storefront, null, modifier = Modifier.size(36.dp), tint = Color.White)
                }
                Column(Modifier.weight(1f)) {
                    Text("المتجر الإلكتروني", color = Color(0xFF1F2A2A), fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    Text("NOVARA", color = MaterialTheme.colorScheme.primary, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(Modifier.height(16.dp))
            // Unlike the card title, this text depends only on hasStore. The grant state shows
            // through the button and the last details line instead.
            Text(
                if (hasStore) "المتجر موجود لكنه لا يظهر للعملاء الآن."
                else "متجر إلكتروني: تصفّح المنتجات والطلب والدفع من الجوال، وتصل الطلبات إلى هنا.",
                color = Color(0xFF5F6B6B),
                fontSize = 14.5.sp,
                lineHeight = 22.sp,
            )

            // Shows at most four reasons, here always drawn as bullets without a null-state
            // fallback line.
            reasons.take(4).forEach {
                Text("• $it", color = Color(0xFFB42318), fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }

            Spacer(Modifier.height(22.dp))
            // Keying remember on both callbacks keeps the combined lambda stable across
            // recompositions and rebuilds it when either callback changes. onActivate runs first,
            // then onDismiss closes the sheet as soon as onActivate returns.
            Button(
                onClick = remember(onActivate, onDismiss) { { onActivate(); onDismiss() } },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = granted && !busy,
                shape = RoundedCornerShape(25.dp),
            ) {
                // Without a grant the button stays visible but disabled and says so, whereas the
                // card hides it entirely.
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text(if (granted) "تفعيل المتجر" else "غير ممنوح", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }

            // The detail lines are fixed except the last one, which switches on granted.
            AppDetails(listOf(
                "التفعيل ينشر المتجر باسم المنشأة: توصيل، واستلام من الفرع، ودفع عند الاستلام.",
                "الاسم والشعار والألوان وطرق الدفع والتوصيل تُعدَّل من إعدادات المتجر الإلكتروني.",
                "بعد التفعيل يظهر تطبيق المتجر هنا للتثبيت بالاسم والشعار.",
                if (granted) "المنتجات المعروضة من «المخزون»." else "منح المتجر من إدارة منصة NOVARA.",
            ))
        }
    }
}
