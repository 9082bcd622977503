/*
 * Lists the supported printer connections, each with a key that is stored and a title that is
 * shown.
 */
package com.pelbevex.erp.feature.printers

/** أنواع الطابعات. */
enum class PrinterKind(val key: String, val title: String) {
    Network("network", "شبكة (Wi-Fi أو سلك)"),
    Bluetooth("bluetooth", "بلوتوث"),
    System("system", "خدمة الطباعة في Android");

    companion object {
        /**
         * Any unknown key falls back to System.
         */
        fun of(key: String) = values().firstOrNull { it.key == key } ?: System
    }
}
