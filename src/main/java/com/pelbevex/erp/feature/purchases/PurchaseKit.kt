/*
 * The purchases look that the procurement pages share with the rest of the app: page, ink, muted,
 * hairline and sand colours, number formats (pMoney, pQty, pPct) and the small building blocks
 * (card, top bar, chips, search box, figure, notice, action button, status pill, picker).
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Menu
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import java.time.LocalDate
import java.util.Locale

/**
 * Defines the shared purchases look. It holds a fixed palette plus alias names (text dark, line,
 * border) that reuse the ink and hairline values. Number formats use Locale.US, so separators and
 * digits stay the same whatever the device language. It also has a plain-text share helper and
 * small Compose building blocks that draw on this palette. The blocks share no state: the only
 * local state is the typed text of PurchaseNumberField and the open flag of PurchasePicker, each
 * remembered per call site. Callers pass values in and get changes back through callbacks.
 */
val purchasePage = Color(0xFFF6F4EF)
val purchaseInk = Color(0xFF1F2328)
val purchaseMuted = Color(0xFF6B6F76)
val purchaseHairline = Color(0xFFE3DFD6)
val purchaseSand = Color(0xFFEFE9DD)
val purchaseSurface = Color.White
val purchasePrimary = Color(0xFF0F6E56)
val purchaseDarkGreen = Color(0xFF0B4F3E)
val purchaseBlue = Color(0xFF1D5FA8)
val purchaseWarning = Color(0xFFB45309)
val purchaseDanger = Color(0xFFB42318)
/**
 * These aliases take the same Color values as the names they point at, so changing ink or hairline
 * here changes them too.
 */
val purchaseTextDark = purchaseInk
val purchaseTextMuted = purchaseMuted
val purchaseLine = purchaseHairline
val purchaseBorder = purchaseHairline
val purchaseStrokeWidth = 1.dp

/**
 * Two decimals with comma grouping. For example, 1234.5 gives 1,234.50.
 */
fun pMoney(value: Double): String = String.format(Locale.US, "%,.2f", value)

/**
 * Whole values print with no decimals, so 12.0 gives 12. Other values are rounded to three
 * decimals and then lose trailing zeros and a bare dot. For example, 2.5 gives 2.500 and then 2.5;
 * 1234.1239 gives 1,234.124; 0.0004 gives 0.000 and then 0.
 */
fun pQty(value: Double): String =
    if (value == Math.rint(value)) String.format(Locale.US, "%,.0f", value) else String.format(Locale.US, "%,.3f", value).trimEnd('0').trimEnd('.')

/**
 * The value must already be a percentage. Callers multiply fractions by 100, so a rate of 0.15
 * arrives as 15.0 and prints 15.0%.
 */
fun pPct(value: Double): String = String.format(Locale.US, "%.1f%%", value)

fun formatPurchaseAmount(value: Double): String = pMoney(value)

/**
 * Opens the system chooser for a plain-text share. NEW_TASK lets any Context, not only an
 * Activity, start it.
 */
fun sharePurchaseText(context: Context, title: String, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * A full-width white card with a thin hairline border and 14dp inner padding. With onClick the
 * clickable Surface overload is used, so the whole card is the tap target. Without it the plain
 * overload adds no click handling.
 */
@Composable
fun PurchaseCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    val border = BorderStroke(0.5.dp, purchaseHairline)
    val body: @Composable () -> Unit = {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
    if (onClick != null) Surface(onClick, modifier.fillMaxWidth(), shape = shape, color = Color.White, border = border, content = body)
    else Surface(modifier.fillMaxWidth(), shape = shape, color = Color.White, border = border, content = body)
}

/**
 * Top bar for pages opened from elsewhere: a back arrow that auto-mirrors for right-to-left, a
 * one-line bold title that ellipsizes, and the caller's actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PurchasePageBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title, color = purchaseInk, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع", tint = purchaseInk) } },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = purchasePage),
    )
}

/**
 * Top bar for root pages. The menu icon calls onOpenDrawer, the chat button always comes after the
 * caller's actions, and the subtitle line is drawn only when it is not blank.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PurchaseTopBar(
    title: String,
    subtitle: String = "",
    actions: @Composable RowScope.() -> Unit = {},
    onOpenDrawer: () -> Unit = {},
    onOpenChat: () -> Unit = {},
) {
    TopAppBar(
        title = {
            Column {
                Text(title, color = purchaseInk, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotBlank()) Text(subtitle, color = purchaseMuted, fontSize = 12.sp, maxLines = 1)
            }
        },
        navigationIcon = { IconButton(onClick = onOpenDrawer) { Icon(Icons.Filled.Menu, "القائمة", tint = purchaseInk) } },
        actions = {
            actions()
            IconButton(onClick = onOpenChat) { Icon(Icons.Filled.Chat, "المحادثة", tint = purchaseInk) }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = purchasePage),
    )
}

/**
 * Centered muted text used both for empty lists and for the loading row.
 */
@Composable
fun PurchaseEmpty(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 28.dp, horizontal = 16.dp), contentAlignment = Alignment.Center) {
        Text(text, color = purchaseMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Unlike PurchaseNotice, this always draws, even for blank text.
 */
@Composable
fun PurchaseNote(text: String) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), purchaseSand) {
        Text(text, Modifier.padding(12.dp), color = purchaseInk, fontSize = 12.5.sp)
    }
}

/**
 * Zero shows as an empty field instead of 0. With decimals, 12.0 shows as 12 and 12.5 as 12.5.
 * Without decimals the value is cut to a whole number, so 12.9 shows as 12.
 */
@Composable
fun PurchaseNumberField(label: String, value: Double, onChange: (Double) -> Unit, modifier: Modifier = Modifier, decimals: Boolean = true) {
    val shown = if (value == 0.0) "" else if (decimals) value.toString().removeSuffix(".0") else value.toLong().toString()
    // The field keeps its own text so that partial input, such as "3.", is not rewritten while the
    // user types.
    var text by remember { mutableStateOf(shown) }
    // The text is reset only when the outside value differs from what the text parses to. Typing
    // "3." parses to 3.0, which equals a value of 3.0, so the text stays. An empty text counts as
    // 0.0.
    LaunchedEffect(value) { if ((text.toDoubleOrNull() ?: 0.0) != value) text = shown }
    // Only digits are kept, plus dots when decimals is on. A keystroke that would leave two dots
    // is ignored entirely. An empty result reports 0.0 to onChange.
    OutlinedTextField(
        value = text,
        onValueChange = { typed ->
            val clean = typed.filter { it.isDigit() || (decimals && it == '.') }
            if (clean.count { it == '.' } > 1) return@OutlinedTextField
            text = clean
            onChange(clean.toDoubleOrNull() ?: 0.0)
        },
        modifier = modifier,
        label = { Text(label, fontSize = 12.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (decimals) KeyboardType.Decimal else KeyboardType.Number),
    )
}

/**
 * Free text with a calendar button. The picker opens on the typed date when it parses as ISO
 * YYYY-MM-DD, and on today otherwise.
 */
@Composable
fun PurchaseDateField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // DatePickerDialog months start at zero. That is why one is subtracted when it opens and one
    // is added when the choice is written back as ISO text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 12.sp) },
        placeholder = { Text("YYYY-MM-DD", color = purchaseMuted) },
        singleLine = true,
        trailingIcon = {
            IconButton(onClick = {
                val day = runCatching { LocalDate.parse(value) }.getOrElse { LocalDate.now() }
                DatePickerDialog(context, { _, y, m, d -> onChange(LocalDate.of(y, m + 1, d).toString()) }, day.year, day.monthValue - 1, day.dayOfMonth).show()
            }) { Icon(Icons.Filled.DateRange, null, tint = purchaseMuted) }
        },
    )
}

/**
 * Chips scroll sideways in a row. An option shows as selected when its text equals selected, and
 * tapping it only reports it; the caller updates selected.
 */
@Composable
fun PurchaseChips(options: List<String>, selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(option, fontSize = 12.5.sp) })
        }
    }
}

/**
 * background fills the field both when it is focused and when it is not. The search icon is always
 * shown, and trailingIcon is optional.
 */
@Composable
fun PurchaseSearchBox(
    query: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    background: Color = Color.White,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    OutlinedTextField(
        value = query,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(placeholder, color = purchaseMuted, fontSize = 13.sp, maxLines = 1) },
        leadingIcon = { Icon(Icons.Filled.Search, null, tint = purchaseMuted) },
        trailingIcon = trailingIcon,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = background,
            unfocusedContainerColor = background,
            unfocusedBorderColor = purchaseHairline,
        ),
    )
}

/**
 * A color passed in wins. Otherwise emphasize and accent behave the same: a larger, extra-bold
 * value in the primary green.
 */
@Composable
fun PurchaseFigure(label: String, value: String, modifier: Modifier = Modifier, emphasize: Boolean = false, accent: Boolean = false, color: Color? = null) {
    Column(modifier.padding(vertical = 2.dp)) {
        Text(label, color = purchaseMuted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            value,
            color = color ?: if (emphasize || accent) Color(0xFF0F6E56) else purchaseInk,
            fontSize = if (emphasize || accent) 15.sp else 13.5.sp,
            fontWeight = if (emphasize || accent) FontWeight.ExtraBold else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws nothing for a null or blank message, so callers can pass an optional state value directly.
 */
@Composable
fun PurchaseNotice(message: String?, modifier: Modifier = Modifier.padding(horizontal = 4.dp)) {
    if (message.isNullOrBlank()) return
    Surface(modifier.fillMaxWidth(), RoundedCornerShape(10.dp), purchaseSand) {
        Text(message, Modifier.padding(10.dp), color = purchaseInk, fontSize = 12.5.sp)
    }
}

/**
 * The leading space in the label sets the gap between the icon and the text.
 */
@Composable
fun PurchaseAction(text: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier, border = BorderStroke(0.5.dp, purchaseHairline)) {
        Icon(icon, null, Modifier.size(18.dp), tint = purchaseInk)
        Text(" $text", color = purchaseInk, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A fully rounded sand-colored pill kept to one line.
 */
@Composable
fun PurchaseStatusPill(text: String) {
    Surface(shape = RoundedCornerShape(50), color = purchaseSand) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = purchaseInk, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * A read-only picker. Tapping the field opens the menu, and choosing an option closes the menu
 * before calling onSelect. selected is shown as given, so callers pass a placeholder label when
 * nothing is chosen.
 */
@Composable
fun PurchasePicker(
    label: String,
    selected: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    background: Color = Color.White,
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        Surface(onClick = { open = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = background, border = BorderStroke(0.5.dp, purchaseHairline)) {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(label, color = purchaseMuted, fontSize = 11.sp)
                    Text(selected, color = purchaseInk, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Icon(Icons.Filled.ArrowDropDown, null, tint = purchaseMuted)
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.background(Color.White)) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onSelect(option) })
            }
        }
    }
}

/**
 * A section title with extra space above it, smaller than PurchaseHeading.
 */
@Composable
fun purchaseSectionTitle(text: String) {
    Text(text, Modifier.padding(top = 10.dp, bottom = 4.dp), color = purchaseInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun PurchaseHeading(text: String) {
    Text(text, Modifier.padding(vertical = 6.dp), color = purchaseInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
}
