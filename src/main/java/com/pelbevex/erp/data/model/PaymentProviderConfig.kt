package com.pelbevex.erp.data.model

import org.json.JSONObject

/**
 * Holds one payment provider's settings; toFields writes them to a JSON object and fromFields
 * reads them back using the same capitalized key names, so the two must change together.
 */
data class PaymentProviderConfig(
    val key: String,
    val name: String,
    val arabicName: String,
    val enabled: Boolean,
    val terminalId: String,
    val merchantId: String,
    val connectionMode: String
) {
    /**
     * Each property goes under its capitalized key. A key renamed here but not in fromFields is
     * silently read back as its default value rather than failing.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("Key", key)
        .put("Name", name)
        .put("ArabicName", arabicName)
        .put("Enabled", enabled)
        .put("TerminalId", terminalId)
        .put("MerchantId", merchantId)
        .put("ConnectionMode", connectionMode)

    /**
     * The list of pairs is destructured into key plus English and Arabic names, and every entry
     * starts with empty terminal and merchant IDs.
     */
    companion object {
        /** Known payment providers, each disabled by default with a manual connection mode. */
        val supported = listOf(
            "geidea" to ("Geidea" to "جيديا"),
            "hala" to ("Hala" to "هلا"),
            "neoleap" to ("NeoLeap" to "نيوليب"),
            "stcpay" to ("STC Pay Business" to "STC Pay Business"),
            "loop" to ("Loop" to "لوب"),
            "alinmapay" to ("Alinma Pay" to "الإنماء باي"),
            "hyperpay" to ("HyperPay" to "هايبر باي"),
            "moyasar" to ("Moyasar" to "ميسر"),
            "paytabs" to ("PayTabs" to "بي تابس"),
            "amazonps" to ("Amazon Payment Services" to "أمازون لخدمات الدفع"),
            "myfatoorah" to ("MyFatoorah" to "ماي فاتورة"),
            "tap" to ("Tap Payments" to "تاب للمدفوعات")
        ).map { (key, names) ->
            PaymentProviderConfig(key, names.first, names.second, false, "", "", "Manual")
        }

        // Missing keys fall back to defaults: strings become empty, Enabled becomes false and
        // ConnectionMode becomes "Manual". For example, {"Key":"hala"} yields the key hala with
        // blank names, disabled.
        fun fromFields(fields: JSONObject) = PaymentProviderConfig(
            key = fields.optString("Key"),
            name = fields.optString("Name"),
            arabicName = fields.optString("ArabicName"),
            enabled = fields.optBoolean("Enabled", false),
            terminalId = fields.optString("TerminalId"),
            merchantId = fields.optString("MerchantId"),
            connectionMode = fields.optString("ConnectionMode", "Manual")
        )
    }
}
