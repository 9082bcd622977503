/*
 * Groups design kind keys into titled catalogue sections, held as one ordered list and looked up
 * by key.
 */
package com.pelbevex.erp.data.model

object DesignSections {
    /**
     * preferBox defaults to false and is set only for products, gifts and 3d.
     */
    data class Section(val key: String, val title: String, val kinds: List<String>, val preferBox: Boolean = false)

    /**
     * A kind may sit in several sections; for example, carton is in products, packaging and 3d. So
     * a kind can't identify its section.
     */
    val all: List<Section> = listOf(
        Section("products", "تصاميم المنتجات",
            listOf("carton", "cup", "bottle", "pouch", "sachet", "shoppingbag", "label", "sticker-round"), preferBox = true),
        Section("packaging", "التعبئة والتغليف",
            listOf("carton", "shipping", "cup", "bottle", "pouch", "sachet", "shoppingbag", "plasticbag", "label")),
        Section("cards", "الكروت والبطاقات",
            listOf("card", "employee", "giftcard", "invitation", "certificate", "sticker-round")),
        Section("banners", "البنرات والإعلانات",
            listOf("banner", "poster", "billboard", "flyer", "brochure", "menu", "tent", "label")),
        Section("social", "السوشيال ميديا",
            listOf("social")),
        Section("stationery", "المطبوعات التجارية",
            listOf("letterhead", "envelope", "invoice", "certificate", "booklet", "notebook", "calendar", "card", "employee")),
        Section("gifts", "الهدايا والمنتجات الدعائية",
            listOf("mug", "tshirt", "tote", "bottle", "notebook", "giftcard", "calendar"), preferBox = true),
        Section("3d", "التصميم ثلاثي الأبعاد",
            listOf("carton", "shipping", "cup", "mug", "bottle"), preferBox = true),
    )

    /**
     * Scans in list order and returns null for an unknown key. Keys are distinct, so at most one
     * section matches.
     */
    fun section(key: String): Section? = all.firstOrNull { it.key == key }
}
