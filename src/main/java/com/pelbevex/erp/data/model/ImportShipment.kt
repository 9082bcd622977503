/*
 * Models an import shipment so supplier goods priced in a foreign currency can be costed in local
 * currency together with freight, insurance, duty, clearance and other charges. The goods value
 * comes from the line items when there are any, otherwise from the flat goodsValue field. It is
 * multiplied by the effective rate, and the extra costs are spread over lines in proportion to
 * their local value. toFields and fromFields convert to and from a flat JSON object with the lines
 * nested under "Lines".
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * شحنة استيراد لتتبّع التكلفة المُحمَّلة. مكوّنات التكلفة خارج فاتورة
 * المورّد (شحن، تأمين، رسوم جمركية، تخليص، مصاريف أخرى).
 */
data class ImportShipment(
    val shipmentNo: String,
    val shipmentDate: String,
    val supplierCode: String,
    val supplierName: String,
    val purchaseInvoiceNo: String,          // مرجع فاتورة مشتريات (اختياري)
    val originCountry: String,
    val port: String,
    val eta: String,
    val currency: String,                    // عملة التعامل مع المورّد (أجنبية)
    val goodsValue: Double,                  // قيمة البضاعة بالعملة الأجنبية (عند غياب البنود)
    val freight: Double,                     // بالعملة المحلية
    val insurance: Double,                   // بالعملة المحلية
    val customsDuty: Double,                 // بالعملة المحلية
    val clearance: Double,                   // بالعملة المحلية
    val otherCosts: Double,                  // بالعملة المحلية
    val status: String,
    val notes: String,
    // سعر الصرف: العملة المحلية لكل وحدة من العملة الأجنبية
    val exchangeRate: Double = 1.0,
    // حقول الهوية والتتبّع
    val branch: String = "",
    val supplierInvoiceDate: String = "",
    val incoterm: String = "",
    val shippingMethod: String = "",
    val loadingPort: String = "",
    val billOfLading: String = "",
    val containerNo: String = "",
    val shipDate: String = "",
    val arrivedDate: String = "",
    // حقول الهوية الإضافية
    val customsDeclarationNo: String = "",
    val customsDeclarationDate: String = "",
    val clearingAgent: String = "",
    val importVat: Double = 0.0,
    val paymentTerms: String = "",
    // بنود الشحنة (فارغة = تُستخدم قيمة goodsValue)
    val lines: List<ImportShipmentLine> = emptyList()
) {
    /**
     * Guards every conversion: a zero or negative exchangeRate is treated as 1, so goods are never
     * zeroed or sign-flipped by a bad rate.
     */
    val rate: Double get() = if (exchangeRate > 0) exchangeRate else 1.0
    /** قيمة البضاعة بالأجنبية = مجموع البنود إن وُجدت، وإلا الحقل المسطّح. */
    val goodsForeign: Double get() = if (lines.isNotEmpty()) lines.sumOf { it.total } else goodsValue
    /** قيمة البضاعة بالعملة المحلية = بالأجنبية × سعر الصرف. */
    val goodsLocal: Double get() = goodsForeign * rate
    /**
     * All five components are already stored in local currency, so they are summed directly with
     * no conversion.
     */
    val additionalCosts: Double get() = freight + insurance + customsDuty + clearance + otherCosts
    /**
     * For example, foreign goods 2000 at rate 3.75 give 7500 local; with 1500 of extra costs the
     * landed cost is 9000.
     */
    val landedCost: Double get() = goodsLocal + additionalCosts
    // النسبة والمعاملات بالعملة المحلية كلها (التكاليف المخزّنة بها)
    val additionalCostRate: Double get() = if (goodsLocal <= 0) 0.0 else additionalCosts / goodsLocal
    /**
     * With those numbers 9000 / 7500 gives 1.2; when there is no positive goods value both ratios
     * fall back to 0 rather than dividing by zero.
     */
    val costFactor: Double get() = if (goodsLocal <= 0) 0.0 else landedCost / goodsLocal
    val statusKey: String get() = ImportStatus.keyOf(status)
    /**
     * Late only when the key is "shipped", no arrival date is recorded and the first ten
     * characters of eta parse as an ISO date before today; an unparseable or empty eta counts as
     * not late.
     */
    val isLate: Boolean get() =
        statusKey == "shipped" && arrivedDate.isBlank() &&
        (try { LocalDate.parse(eta.take(10)).isBefore(LocalDate.now()) } catch (_: Throwable) { false })

    /** التكلفة المُحمَّلة لوحدة من بند: البضاعة محوَّلة للمحلي + حصته من التكاليف الإضافية. */
    fun landedUnitCost(line: ImportShipmentLine): Double {
        // A zero or negative quantity returns 0 instead of dividing by it.
        if (line.quantity <= 0) return 0.0
        val localLine = line.total * rate
        // Allocation is by share of local goods value: a line worth 1000 foreign at 3.75 is 3750
        // of 7500, so it carries 1500 × 3750 / 7500 = 750. Over all lines the shares add up to
        // additionalCosts.
        val share = if (goodsLocal <= 0) 0.0 else additionalCosts * localLine / goodsLocal
        // Continuing the example with quantity 10: (3750 + 750) / 10 = 450 per unit.
        return (localLine + share) / line.quantity
    }

    /**
     * الحقول المسطّحة للشحنة مع بنودها في Lines.
     */
    fun toFields(): JSONObject {
        // Money inputs are clamped at zero when written. GoodsValue holds the line total when
        // lines exist, so a reload gets a flat value consistent with its lines. ExchangeRate holds
        // the effective rate, so a non-positive stored rate comes back as 1.
        val o = JSONObject()
            .put("ShipmentNo", shipmentNo)
            .put("ShipmentDate", shipmentDate)
            .put("SupplierCode", supplierCode)
            .put("SupplierName", supplierName)
            .put("PurchaseInvoiceNo", purchaseInvoiceNo)
            .put("OriginCountry", originCountry)
            .put("Port", port)
            .put("Eta", eta)
            .put("Currency", currency)
            .put("GoodsValue", goodsForeign.coerceAtLeast(0.0))  // إجمالي البنود أو الحقل المسطّح
            .put("Freight", freight.coerceAtLeast(0.0))
            .put("Insurance", insurance.coerceAtLeast(0.0))
            .put("CustomsDuty", customsDuty.coerceAtLeast(0.0))
            .put("Clearance", clearance.coerceAtLeast(0.0))
            .put("OtherCosts", otherCosts.coerceAtLeast(0.0))
            .put("Status", status)
            .put("Notes", notes)
            .put("ExchangeRate", rate)  // السعر الفعّال (1 إن لم يكن موجباً)
            .put("Branch", branch)
            .put("SupplierInvoiceDate", supplierInvoiceDate)
            .put("Incoterm", incoterm)
            .put("ShippingMethod", shippingMethod)
            .put("LoadingPort", loadingPort)
            .put("BillOfLading", billOfLading)
            .put("ContainerNo", containerNo)
            .put("ShipDate", shipDate)
            .put("ArrivedDate", arrivedDate)
            // هوية إضافية — تُكتب دائماً
            .put("CustomsDeclarationNo", customsDeclarationNo)
            .put("CustomsDeclarationDate", customsDeclarationDate)
            .put("ClearingAgent", clearingAgent)
            .put("ImportVat", importVat.coerceAtLeast(0.0))
            .put("PaymentTerms", paymentTerms)
            // قيم محسوبة بالعملة المحلية
            .put("GoodsValueLocal", goodsLocal)
            .put("LandedCost", landedCost)
        // Lines are always written, as an empty array when there are none, after the flat fields
        // so the key sits alongside them.
        val arr = JSONArray()
        lines.forEach { arr.put(it.toJson()) }
        return o.put("Lines", arr)
    }

    companion object {
        /**
         * Missing string keys read as empty strings and missing numbers as the defaults given. The
         * computed GoodsValueLocal and LandedCost keys are ignored and recomputed from the
         * restored fields.
         */
        fun fromFields(f: JSONObject): ImportShipment {
            val arr = f.optJSONArray("Lines")
            // An absent or non-array "Lines" yields no lines, and the shipment then falls back to
            // GoodsValue.
            val lines = if (arr == null) emptyList() else buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, so one malformed element does
                    // not drop the rest of the lines.
                    val line = arr.optJSONObject(i)?.let { ImportShipmentLine.fromJson(it) }
                    if (line != null) add(line)
                }
            }
            return ImportShipment(
                shipmentNo = f.optString("ShipmentNo"),
                shipmentDate = f.optString("ShipmentDate"),
                supplierCode = f.optString("SupplierCode"),
                supplierName = f.optString("SupplierName"),
                purchaseInvoiceNo = f.optString("PurchaseInvoiceNo"),
                originCountry = f.optString("OriginCountry"),
                port = f.optString("Port"),
                eta = f.optString("Eta"),
                currency = f.optString("Currency"),
                goodsValue = f.optDouble("GoodsValue", 0.0),
                freight = f.optDouble("Freight", 0.0),
                insurance = f.optDouble("Insurance", 0.0),
                customsDuty = f.optDouble("CustomsDuty", 0.0),
                clearance = f.optDouble("Clearance", 0.0),
                otherCosts = f.optDouble("OtherCosts", 0.0),
                status = f.optString("Status", "في الطريق"),
                notes = f.optString("Notes"),
                exchangeRate = f.optDouble("ExchangeRate", 1.0),
                branch = f.optString("Branch"),
                supplierInvoiceDate = f.optString("SupplierInvoiceDate"),
                incoterm = f.optString("Incoterm"),
                shippingMethod = f.optString("ShippingMethod"),
                loadingPort = f.optString("LoadingPort"),
                billOfLading = f.optString("BillOfLading"),
                containerNo = f.optString("ContainerNo"),
                shipDate = f.optString("ShipDate"),
                arrivedDate = f.optString("ArrivedDate"),
                customsDeclarationNo = f.optString("CustomsDeclarationNo"),
                customsDeclarationDate = f.optString("CustomsDeclarationDate"),
                clearingAgent = f.optString("ClearingAgent"),
                importVat = f.optDouble("ImportVat", 0.0),
                paymentTerms = f.optString("PaymentTerms"),
                lines = lines
            )
        }
    }
}
