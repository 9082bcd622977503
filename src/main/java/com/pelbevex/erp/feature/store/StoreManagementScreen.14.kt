/*
 * Builds the form for a store flash deal (product, price, quantity and duration), then checks it
 * and submits it. Every field is a MutableState owned by the caller. Small read and write helpers
 * wrap each state access, so the composables and saveDeal work on the same state objects.
 * storeDealsFields lays out two sections: the product section fills the code, price and quantity
 * states, and the duration section gets the date and time states plus the saving callbacks.
 * saveDeal stops at the first failed check by writing a message to the error state, or else sends
 * a JSON body through act.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.hr.hrNum
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.pMoney
import org.json.JSONObject

/**
 * Each helper below only reads or writes the value of the state passed in, so a write is seen by
 * every composable reading that same state object.
 */
private fun readChip(chip: MutableState<String>): String = chip.value

private fun writeChip(chip: MutableState<String>, value: String) {
  chip.value = value
}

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
  load: StoreLoad,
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
fun ColumnScope.storeDealsFields(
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
  load: StoreLoad,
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
    content = { storeDealsDurationFields(startDate, startTime, endDate, endTime, source, act, api, load, error, editing) },
  )
}
