/*
 * Storefront pieces that the product cards, campaign sections and Q&A call: the product image from
 * StoreImageCache, the rating stars, the price, the lightning-deal strip, the call-to-action button,
 * the composition locals that carry the store profile and a section's style, and the title weight
 * of a section.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.storefront.data.StoreImageCache
import com.pelbevex.storefront.model.StoreHomeSection
import com.pelbevex.storefront.model.StoreLightningDeal
import com.pelbevex.storefront.model.StoreProduct
import com.pelbevex.storefront.model.StoreProfile
import java.text.DecimalFormat

/** The store being shown; null until the bootstrap is loaded. */
val LocalStoreProfile = compositionLocalOf<StoreProfile?> { null }

/** The style of the home section being drawn; null outside a styled section. */
val LocalStoreSectionStyle = compositionLocalOf<StoreHomeSection?> { null }

/** A section's title weight name ("light" … "extrabold"); anything else is bold. */
internal fun storeFontWeight(name: String): FontWeight = when (name.trim().lowercase()) {
    "light" -> FontWeight.Light
    "regular", "normal" -> FontWeight.Normal
    "medium" -> FontWeight.Medium
    "semibold" -> FontWeight.SemiBold
    "extrabold", "black" -> FontWeight.ExtraBold
    else -> FontWeight.Bold
}

/** The product's main image, loaded through StoreImageCache; a light well shows until it arrives. */
@Composable
internal fun ProductImage(product: StoreProduct, modifier: Modifier, shape: Shape, contentScale: ContentScale) {
    val context = LocalContext.current
    val url = product.imageUrl.ifBlank { product.imageUrls.firstOrNull().orEmpty() }
    var bitmap by remember(url) { mutableStateOf(StoreImageCache.peek(url, 720)) }
    LaunchedEffect(url) { if (bitmap == null && url.isNotBlank()) bitmap = StoreImageCache.load(context, url) }
    Box(modifier.clip(shape).background(StoreAmazon.ImageWell)) {
        bitmap?.let { Image(it.asImageBitmap(), product.displayName, Modifier.matchParentSize(), contentScale = contentScale) }
    }
}

/** Five stars, as many filled as [rating] rounds to, then the review count. */
@Composable
internal fun AmazonRatingStars(rating: Double, reviewCount: Int, size: Dp = 14.dp) {
    val filled = Math.round(rating).toInt().coerceIn(0, 5)
    val stars = "★".repeat(filled) + "☆".repeat(5 - filled)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stars, color = StoreAmazon.Star, fontSize = (size.value).sp)
        if (reviewCount > 0) Text(" ($reviewCount)", color = StoreAmazon.Link, fontSize = (size.value - 1).sp)
    }
}

/** The price with two decimals and the currency after it. */
@Composable
internal fun AmazonPrice(price: Double, currency: String, fontSize: TextUnit = 18.sp) {
    Text("${DecimalFormat("#,##0.00").format(price)} $currency", color = StoreAmazon.Price, fontSize = fontSize, fontWeight = FontWeight.Bold)
}

/** The lightning-deal line: its discount and how much of it is claimed, or that it sold out. */
@Composable
internal fun LightningDealStrip(deal: StoreLightningDeal, inCard: Boolean = false) {
    val off = if (deal.regularPrice > 0) ((1 - deal.dealPrice / deal.regularPrice) * 100).toInt() else 0
    val text = if (deal.soldOut) "نفدت كمية العرض" else "عرض البرق −$off% • تم حجز ${deal.claimedPercent}%"
    Text(
        text,
        Modifier.background(StoreAmazon.Deal, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = if (inCard) 1.dp else 3.dp),
        color = Color.White,
        fontSize = if (inCard) 10.sp else 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A rounded call-to-action in the colours of its [kind]. */
@Composable
internal fun AmazonCtaButton(text: String, kind: AmazonCtaKind, onClick: () -> Unit, modifier: Modifier = Modifier, height: Dp = 44.dp) {
    val (fill, edge) = when (kind) {
        AmazonCtaKind.AddToCart -> StoreAmazon.Yellow to StoreAmazon.YellowEdge
        AmazonCtaKind.BuyNow -> StoreAmazon.Orange to StoreAmazon.OrangeEdge
        AmazonCtaKind.Secondary -> Color.White to StoreAmazon.Hairline
    }
    Button(
        onClick = onClick,
        modifier = modifier.height(height),
        shape = RoundedCornerShape(50),
        border = BorderStroke(1.dp, edge),
        colors = ButtonDefaults.buttonColors(containerColor = fill, contentColor = StoreAmazon.Ink),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) { Text(text, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1) }
}
