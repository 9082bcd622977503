/*
 * Defines the trade section's tabs in declaration order, each pairing an Arabic title and one-line
 * subtitle with a Material icon.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and its position in entries, so reordering the
 * constants changes both.
 */
enum class TradeTab(val title: String, val subtitle: String, val icon: ImageVector) {
    Home("السوق", "المنتجات وجهات التصنيع والعالم، البحث والعروض ولوحة الصدارة.", Icons.Default.Storefront),
    Suppliers("أنواع الموردين", "موردو ومصنعو كل قسم: مواد البناء والأغذية والإلكترونيات وغيرها.", Icons.Default.Factory),
    Ai("مساعد السوق AI", "اسأل عن المنتجات والموردين والأسعار والشحن.", Icons.Default.AutoFixHigh),
    Orders("طلبياتي", "مشترياتي ومبيعاتي بالدفع المحجوز والمراحل والتتبع.", Icons.Default.VerifiedUser),
    /**
     * Chat comes from the AutoMirrored set, which flips the icon in right-to-left layouts like
     * these Arabic labels.
     */
    Messages("الرسائل", "محادثات المنتجات وطلبات التسعير والطلبيات والشحنات.", Icons.AutoMirrored.Filled.Chat),
    Cart("العربة", "الطلب المباشر من الموردين مجمّعًا لكل مورد.", Icons.Default.ShoppingCart),
    Account("خدمات السوق", "شركتك وطلبات التسعير والمفضلة والمقارنة والإخطارات والدعم.", Icons.Default.Apps),
}
