/*
 * Supplies company branding for template paper: bank and IBAN pairs and a logo, both read from the
 * current company brand in composition, with sample accounts and a bundled logo when the brand
 * gives nothing. Logo sizes its panel, corner radius, border and inner padding as fractions of u
 * times sizeU, and decodes the base64 logo once per distinct string.
 */
package com.pelbevex.erp.feature.templates

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.pelbevex.erp.R

/** Bank name and IBAN pairs of the company brand; sample accounts when none are set. */
@Composable
private fun brandBanks(): List<Pair<String, String>> =
    (localCompanyBrand.current?.banks ?: emptyList()).map { it.bank to it.iban }
        .ifEmpty { listOf("مصرف الراجحي" to "SA03 8000 0000 6080 1016 7519", "البنك الأهلي" to "SA44 1000 0000 1234 5678 9012") }

/** Brand logo in a white panel; the bundled logo is used when none can be shown. */
@Composable
private fun Pen.Logo(company: String, sizeU: Float) {
    // Corner radius is 22% of the side, so with sizeU 10 it is 2.2 u.
    val shape = RoundedCornerShape(u * sizeU * 0.22f)
    Box(
        Modifier.size(u * sizeU).clip(shape).background(Color.White).border(u * 0.12f, Hair, shape),
        contentAlignment = Alignment.Center,
    ) {
        // Render the company-set logo (base64 image); bundled if unset or not decodable.
        val b64 = localCompanyBrand.current?.logo.orEmpty()
        // Keyed on the string, so decoding reruns only when the logo changes, not on every
        // recomposition.
        val bmp = remember(b64) {
            if (b64.isBlank()) null
            else runCatching {
                // Malformed base64 throws IllegalArgumentException, which runCatching turns into
                // null so the bundled logo shows.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, which also falls
                // back.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
        // An 8% inset on each side keeps the image clear of the rounded border.
        val pad = Modifier.fillMaxSize().padding(u * sizeU * 0.08f)
        if (bmp != null) {
            Image(bmp, company, pad, contentScale = ContentScale.Fit)
        } else {
            Image(
                painterResource(R.drawable.pelbevex_company_logo),
                company,
                pad,
                contentScale = ContentScale.Fit,
            )
        }
    }
}
