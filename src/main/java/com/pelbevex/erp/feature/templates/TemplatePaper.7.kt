/*
 * Draws the header block at the top of a template sheet, with one branch for each of the "band",
 * "side" and "minimal" layouts and a fallback for any other layout name. Every size is a multiple
 * of draw.u, so the whole header scales with that unit. Accent colours come from draw.accent. The
 * text helpers T, Logo, brandAddress and brandTax supply the strings and marks. The template flags
 * showCompanyLogo and showVatDetails, plus the english and logoCenter arguments, only add or move
 * pieces inside the chosen layout.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.pelbevex.erp.data.model.DocumentTemplate

// This file holds one part of the template-paper class: the sheet body that lays out
// the header block for each of the four layouts (band, side, minimal, default).
// Members declared in other parts and used here:
//
// @Composable private fun Pen.T(text: String, size: Float, weight, color, align, modifier, lines)
//     (weight, color, align, modifier and lines have defaults)
// @Composable private fun brandAddress(): String
// @Composable private fun brandTax(): String
// @Composable private fun Pen.Logo(company: String, sizeU: Float)

private val Ink = Color(0xFF16181D)
/**
 * Muted is the secondary text colour for address, tax and English subtitle lines, while Ink is
 * used for main text on white.
 */
private val Muted = Color(0xFF6B7280)

/**
 * The layout name must match a case exactly, so any unrecognised or differently cased value falls
 * through to the else branch. Because this extends ColumnScope, the else branch can add its spacer
 * and rule below the row as siblings in the caller's column.
 */
@Composable
private fun ColumnScope.sheetPageContent(
    layout: String,
    draw: Pen,
    template: DocumentTemplate,
    company: String,
    title: String,
    english: Boolean,
    info: DocInfo,
    logoCenter: Boolean,
) {
    when (layout) {
        // Colour band across the top, logo + company on its left, title on its right.
        "band" -> {
            // Clipping comes before background so the accent fill takes the rounded corners.
            // Padding comes after, so the 2.5u inset sits inside the coloured band.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(draw.u * 1.2f))
                    .background(draw.accent)
                    .padding(draw.u * 2.5f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When the logo is shown, this layout draws a translucent square holding the
                // company's first character instead of calling Logo. If company is empty or starts
                // with whitespace, take(1) is blank and "A" is shown; for example, " Acme" gives
                // "A".
                if (template.showCompanyLogo) {
                    Box(
                        Modifier.size(draw.u * 9f).clip(RoundedCornerShape(draw.u * 2f))
                            .background(Color.White.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center,
                    ) { draw.T(company.take(1).ifBlank { "A" }, 2.2f, FontWeight.Bold, Color.White) }
                    Spacer(Modifier.width(draw.u * 2f))
                }
                // weight(1f) makes the company column absorb the free width, which pushes the
                // title column to the right edge.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    draw.T(company, 1.25f, FontWeight.Bold, Color.White, lines = 1)
                    // The tax line appears here regardless of showVatDetails.
                    draw.T(brandTax(), 0.8f, color = Color.White.copy(alpha = 0.85f))
                }
                Column(horizontalAlignment = Alignment.End) {
                    draw.T(title, 1.9f, FontWeight.Bold, Color.White)
                    if (english) draw.T(info.english, 0.9f, color = Color.White.copy(alpha = 0.85f))
                }
            }
        }

        // Slim vertical accent bar on the left, title next to it, company block on the right.
        "side" -> {
            // IntrinsicSize.Min gives the row the height of its tallest child, so the accent bar's
            // fillMaxHeight stretches exactly to the taller text column.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(draw.u * 1.6f).fillMaxHeight().background(draw.accent))
                Spacer(Modifier.width(draw.u * 2.5f))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    draw.T(title, 2.6f, FontWeight.ExtraBold, draw.accent)
                    if (english) draw.T(info.english, 1.0f, color = Muted)
                }
                Column(horizontalAlignment = Alignment.End) {
                    if (template.showCompanyLogo) draw.Logo(company, 7f)
                    draw.T(company, 1.05f, FontWeight.Bold, Ink, lines = 1)
                    draw.T(brandAddress(), 0.8f, color = Muted, lines = 1)
                }
            }
        }

        // Centred, airy: company + title centred, a thin accent rule underneath.
        "minimal" -> {
            // Everything is centred horizontally. The optional logo sits above the company name,
            // with a 1.2u gap.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                if (template.showCompanyLogo) {
                    draw.Logo(company, 7f)
                    Spacer(Modifier.height(draw.u * 1.2f))
                }
                draw.T(company, 1.05f, FontWeight.Medium, Muted)
                draw.T(title, 2.3f, FontWeight.Bold, Ink, align = TextAlign.Center)
                // The English subtitle is uppercased only in this layout.
                if (english) draw.T(info.english.uppercase(), 0.85f, color = Muted)
                Spacer(Modifier.height(draw.u * 1.5f))
                // The rule has a fixed width of 14u and is centred, unlike the full-width rule in
                // the fallback layout.
                Box(Modifier.width(draw.u * 14f).height(draw.u * 0.35f).background(draw.accent))
            }
        }

        // Any other layout: company block + logo on one row, accent rule below.
        else -> {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // logoCenter decides where the logo goes: before the company column, or after it
                // and before the title. At most one of the two logo branches runs.
                if (template.showCompanyLogo && !logoCenter) {
                    draw.Logo(company, 9f)
                    Spacer(Modifier.width(draw.u * 2f))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    draw.T(company, 1.3f, FontWeight.Bold, lines = 1)
                    draw.T(brandAddress(), 0.8f, color = Muted, lines = 2)
                    // The tax line is shown only when showVatDetails is set.
                    if (template.showVatDetails) draw.T(brandTax(), 0.8f, color = Muted)
                }
                if (template.showCompanyLogo && logoCenter) {
                    draw.Logo(company, 9f)
                    Spacer(Modifier.width(draw.u * 2f))
                }
                Column(horizontalAlignment = Alignment.End) {
                    draw.T(title, 2.0f, FontWeight.Bold, draw.accent)
                    if (english) draw.T(info.english, 0.9f, color = Muted)
                }
            }
            // The spacer and the 0.45u full-width accent rule sit below the whole row, not inside
            // it.
            Spacer(Modifier.height(draw.u * 1.5f))
            Box(Modifier.fillMaxWidth().height(draw.u * 0.45f).background(draw.accent))
        }
    }
}
