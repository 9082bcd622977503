package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.DocumentTemplate

/** Renders a template at paper ratio at [width] dp, scaled proportionally. */
@Composable
fun TemplatePaper(t: DocumentTemplate, company: String, width: Dp, modifier: Modifier = Modifier, selected: String? = null, onPart: ((String) -> Unit)? = null) {
    // The paper size gives a width and an optional height in millimetres; a null height leaves the
    // page height to follow its content.
    val (wMm, hMm) = paperMm(t)
    // One hundredth of the page width; margins are multiples of it.
    val u = width / 100f
    val accent = hexColor(t.accentHex)
    // Converts the font size from points to millimetres (0.3528 mm per point), then into
    // hundredths of the page width. For example, 10 pt on a 210 mm sheet gives 3.528 / 2.1 ≈ 1.68
    // units.
    val base = t.fontSize * 0.3528f / (wMm / 100f)
    // One pen is passed to every layout below, so they all share the same scale and accent colour.
    val pen = Pen(u, base, accent)
    val info = docInfo(t.documentType)
    val thermal = paperInfo(t.paperSize).thermal
    // Content margin: fixed for thermal and label paper, otherwise taken from the template's margin setting.
    val marginMm = if (thermal) 4f else if (t.paperSize == "Label") 4f else when (t.d("margin", "normal")) {
        "compact" -> 5f; "wide" -> 9f; else -> 7f
    }
    // Keeps the paper's proportions. For example, 210 × 297 mm at 300 dp gives a height of about
    // 424 dp.
    val pageBase = modifier.width(width).then(if (hMm != null) Modifier.height(width * (hMm / wMm)) else Modifier)

    // Box children stack in order, so the watermark drawn first sits beneath the Column.
    Box(
        modifier = pageBase.clip(RoundedCornerShape(if (thermal) 2.dp else 3.dp)).background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // Optional watermark drawn behind the page content.
        if (t.flag("watermark", false)) pen.Watermark(t.d("watermarkText", "نسخة"))
        // Margins scale with the page width. For example, the normal 7 on a 300 dp page gives 21
        // dp on each side.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = u * marginMm, vertical = u * marginMm), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Label documents or label paper use the label layout; otherwise thermal or sheet layout.
            if (info.kind == DocKind.Label || t.paperSize == "Label") LabelPage(t, pen, company)
            else if (thermal) ThermalPage(t, pen, info, company, selected, onPart) else SheetPage(t, pen, info, company, selected, onPart)
        }
    }
}
