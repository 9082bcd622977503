package com.pelbevex.storefront.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.storefront.model.StoreProduct
import java.text.DecimalFormat

// Visual match card that shows a found product with its image, name, unit, price and
// add-to-cart button.
@Composable private fun VisualMatchCard(product: StoreProduct, currency: String, onAdd: () -> Unit, onOpen: () -> Unit) { Surface(shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFD9E1E4)), shadowElevation = 2.dp, modifier = Modifier.width(148.dp).clickable(onClick = onOpen)) { Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { CameraProductImage(product, Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(10.dp))); Spacer(Modifier.height(6.dp)); Text(product.displayName, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, fontWeight = FontWeight.Bold); Text(product.unit.ifBlank { product.category }, maxLines = 1, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp); Text("${DecimalFormat("#,##0.00").format(product.price)} $currency", color = Color(0xFF5A2A18), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold); Button(onAdd, enabled = product.available, modifier = Modifier.fillMaxWidth().height(34.dp), shape = RoundedCornerShape(9.dp), contentPadding = PaddingValues(horizontal = 6.dp)) { Icon(Icons.Default.AddShoppingCart, null, Modifier.size(15.dp)); Spacer(Modifier.width(4.dp)); Text(if (product.available) "أضف للسلة" else "غير متوفر", fontSize = 10.sp) } } } }
