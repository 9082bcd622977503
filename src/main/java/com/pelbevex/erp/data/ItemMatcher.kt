/*
 * Matches a typed item name against the product list in three passes and stops at the first that
 * succeeds: a saved alias looked up by ItemText.key, then exact key, code or barcode equality,
 * then likeness scoring. Only the third pass yields Similar or New. lookAlikes separately flags
 * duplicate rows within a request draft.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.Product

/** محرك مغايرة الصنف اكثر من طريقة: ربط بالكود المحفوظ، مطابقة حرفية بالاسم،
 *  ثم اقتراح شبيه عند التشابه. النتيجة: صنف موجود، أصناف شبيهة مرشحة، أو صنف جديد. */
object ItemMatcher {
    fun match(name: String, products: List<Product>, aliases: Map<String, String>): ItemMatch {
        val key = ItemText.key(name)
        val n = ItemText.normalize(name)

        // 1) الربط المحفوظ سابقا.
        aliases[key]?.let { code -> products.firstOrNull { it.code == code }?.let { return ItemMatch(ItemMatch.Kind.Found, it, emptyList()) } }

        // 2) مطابقة حرفية + كود/باركود (يلتقط حتى الاسماء العربي/انجليزي المختلفة اذا تطابق الكود).
        products.firstOrNull { p ->
            key == ItemText.key(p.arabicName) ||
            (p.englishName.isNotBlank() && ItemText.key(p.englishName) == key) ||
            ItemText.normalize(p.code) == n ||
            (p.barcode.isNotBlank() && ItemText.normalize(p.barcode) == n)
        }?.let { return ItemMatch(ItemMatch.Kind.Found, it, emptyList()) }

        // 3) مطابقة شبيهة: نرشح اقرب الاصناف (حتى ٤ بتشابه 0.5 فأكثر).
        val scored = products.asSequence()
            .map { it to maxOf(ItemText.likeness(name, it.arabicName), if (it.englishName.isNotBlank()) ItemText.likeness(name, it.englishName) else 0.0) }
            .filter { it.second >= 0.5 }
            .sortedByDescending { it.second }
            .take(4)
            .toList()
        return if (scored.isEmpty()) ItemMatch(ItemMatch.Kind.New, null, emptyList())
        else ItemMatch(ItemMatch.Kind.Similar, null, scored)
    }

    /** مؤشرات صفية مكررة بنفس الصنف (كود او اسم متشابه جدا) في مسودة الطلب. يُرجع فهرس الصف →
     *  فهرس الصف الأسبق المشابه له. */
    fun lookAlikes(items: List<RequestItem>): Map<Int, Int> {
        val out = mutableMapOf<Int, Int>()
        for (i in items.indices) for (j in i + 1 until items.size) {
            // A row already mapped to an earlier row is skipped, so each duplicate points to the
            // first row it matched. For example, if rows 0, 1 and 2 are all alike, the result is
            // 1→0 and 2→0.
            if (j in out) continue
            val codeSame = items[i].productCode.isNotBlank() && items[i].productCode == items[j].productCode
            if (codeSame || ItemText.likeness(items[i].name, items[j].name) >= 0.86) out[j] = i
        }
        return out
    }
}
