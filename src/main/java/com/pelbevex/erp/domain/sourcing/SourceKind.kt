/*
 * Three sourcing origins, each holding an Arabic title for display.
 */
package com.pelbevex.erp.domain.sourcing

enum class SourceKind(val title: String) {
    Platform("منصة الخدمات اللوجستية والأسواق"),
    History("سجل مشترياتك"),
    Catalog("موردو الصنف")
}
