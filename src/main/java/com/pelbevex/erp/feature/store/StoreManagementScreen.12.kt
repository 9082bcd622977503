/*
 * Provides a product picker: a tappable summary of the chosen product that opens a sheet for
 * searching the product list. StoreProductField owns the open flag and the live query. It filters
 * products by code, names and barcode into at most 150 rows and passes them to the sheet body. The
 * sheet body keeps its own confirmed search text and lists results only after the search button is
 * pressed, narrowing the rows again by that text. Picking a row reports the product through onPick
 * and clears the query through the parent's setter.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.common.ErpPrimaryButton
import com.pelbevex.erp.feature.common.ErpSearchField
import com.pelbevex.erp.feature.common.ErpSelectRow
import com.pelbevex.erp.feature.common.ErpSheet
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage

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
        Text("تم التأكيد وعرض أفضل النتائج", fontSize = 11.sp, color = ofColors.success, fontWeight = FontWeight.SemiBold)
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
