/*
 * Shared building blocks of the ERP screens: the plain top bar, cards, dialogs and bottom sheets,
 * form sections and fields, the primary button, a search field and a selectable row. Each holds no
 * state of its own beyond what Material needs; values come in and actions go out through callbacks.
 */
package com.pelbevex.erp.feature.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ui.theme.pelbevexSearchColors

/** Top bar with a title and a back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PelbevexTopBar(title: String, onBack: () -> Unit) {
    // The title is kept to one ellipsized line so long names don't grow the bar. The AutoMirrored
    // arrow flips to point the right way in right-to-left layouts.
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع") } },
    )
}

/** A rounded surface card with inner padding. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card always fills the width whatever modifier comes in. Its outline uses outlineVariant
    // at half alpha.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
    ) {
        // Content goes straight into a Column with 8dp gaps. The padding parameter, 16dp by
        // default, sets the inner margin.
        Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** The card of list screens; the same look as [AppCard]. */
@Composable
fun PelbevexCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    AppCard(modifier = modifier, content = content)

/** A compact tonal button with an icon, for actions inside a card. */
@Composable
fun OpsSmallButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    // A tonal button with 12dp corners. It pairs an 18dp icon and 6dp gap with 13sp text, so it
    // sits smaller than the primary button inside a card.
    FilledTonalButton(onClick = onClick, shape = RoundedCornerShape(12.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, fontSize = 13.sp)
    }
}

/**
 * A dialog in the app's shape. It takes AlertDialog's slots; [content], when given, is shown
 * (scrollable) in place of [text].
 */
@Composable
fun ErpSheetDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        icon = icon,
        title = title,
        text = if (content != null) ({
            // content wins over text when both are given. It is wrapped in a scrolling Column, so
            // a long form scrolls inside the dialog instead of being cut off.
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
        }) else text,
        shape = RoundedCornerShape(24.dp),
    )
}

/** A modal bottom sheet; [fullHeight] opens it fully expanded. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ErpSheet(
    onDismiss: () -> Unit,
    fullHeight: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With fullHeight true the sheet skips its half-open state and opens expanded. With false it
    // may first stop partly expanded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = fullHeight),
    ) {
        // navigationBarsPadding keeps the last item above the system navigation bar.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** A form dialog with an icon, a title, a subtitle and a confirm button. */
@Composable
fun ModernFormDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    subtitle: String? = null,
    icon: ImageVector? = null,
    confirmText: String = "حفظ",
    dismissText: String = "إلغاء",
    confirmEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The dismiss button and an outside tap both call the same onDismiss. confirmEnabled only
    // affects the confirm button.
    ErpSheetDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } },
        icon = icon?.let { { Icon(it, contentDescription = null) } },
        title = {
            Column {
                Text(title, fontWeight = FontWeight.Bold)
                // The subtitle row is left out when the subtitle is null or blank, so the title
                // then stands alone.
                if (!subtitle.isNullOrBlank()) Text(subtitle, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        content = content,
    )
}

/** A titled group of form fields. */
@Composable
fun FormSection(title: String, icon: ImageVector? = null, content: @Composable ColumnScope.() -> Unit) {
    // Header and fields share 8dp spacing. The optional icon sits before the title in the primary
    // colour.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (icon != null) Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
            Text(title, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        }
        content()
    }
}

/** Two fields side by side, each taking half the width. */
@Composable
fun ResponsiveFieldRow(first: @Composable () -> Unit, second: @Composable () -> Unit) {
    // Each Column takes weight 1f of what remains after the 8dp gap. A 328dp row, for example,
    // gives each field 160dp.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) { first() }
        Column(Modifier.weight(1f)) { second() }
    }
}

/** A one-line outlined field with a label. */
@Composable
fun ErpTextField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
) {
    // fillMaxWidth is applied after the caller's modifier, so these fields always take the full
    // width. The enabled flag is passed straight to the field.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

/** A labelled field in the order label, value, change. */
@Composable
fun ErpFormField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) =
    ErpTextField(value, onChange, label, modifier)

/**
 * Unlike the other fields here, it does not fill the width itself; the caller's modifier sets its
 * size. Colours come from the theme's search helper.
 */
@Composable
fun ErpSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = pelbevexSearchColors(),
    )
}

/** The main action of a form. [material] keeps Material's own button colours. */
@Composable
fun ErpPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    material: Boolean = true,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    // The 48dp minimum height holds even with short text. The material flag is not read in this
    // body.
    Button(onClick = onClick, modifier = modifier.heightIn(min = 48.dp), enabled = enabled, shape = RoundedCornerShape(14.dp)) {
        // The icon and its 6dp gap are added only when an icon is given, so a text-only button has
        // no leading space.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * This overload takes icon before onClick. It forwards icon and enabled by name because the
 * positional slot after modifier is material.
 */
@Composable
fun ErpPrimaryButton(text: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    ErpPrimaryButton(text, onClick, modifier, icon = icon, enabled = enabled)

/** A choice row: title and subtitle, a value at the end, highlighted when selected. */
@Composable
fun ErpSelectRow(
    title: String,
    subtitle: String?,
    trailing: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection changes both the fill, to primaryContainer, and the border, to primary, so the
    // chosen row stands out even where colours are close.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) column takes the remaining width, which keeps the trailing value at
            // the row's end. The title is kept to one ellipsized line.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!subtitle.isNullOrBlank()) Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The trailing value and its start padding are omitted when blank.
            if (!trailing.isNullOrBlank()) Text(trailing, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }
}
