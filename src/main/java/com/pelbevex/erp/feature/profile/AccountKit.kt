/*
 * The account pages' shared pieces: a page with a centred top bar over a lazy list, a rounded card,
 * a row with an optional icon, value and end mark, and the thin line between rows. The profile,
 * help, legal, mail, integrations and app-lock pages are built from them.
 */
package com.pelbevex.erp.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.common.ErpSettingsGroup
import com.pelbevex.erp.feature.common.erpSettingsPageColor

/** The grey ground behind the account pages. */
internal val pageGround: Color
    /**
     * The getter is composable, so the colour can only be read during composition and is fetched
     * again from erpSettingsPageColor on each read rather than stored.
     */
    @Composable get() = erpSettingsPageColor()

/**
 * The back arrow in the top bar and the system back gesture both call onBack. Callers add their
 * items through the LazyListScope content, and the list places them 14dp apart inside 16dp side
 * padding.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountPage(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}, content: LazyListScope.() -> Unit) {
    // While this page is composed, a system back press runs the same onBack as the arrow button.
    BackHandler { onBack() }
    // The top bar uses pageGround for both its normal and scrolled colours, so it keeps one colour
    // when the list scrolls under it.
    Scaffold(
        containerColor = pageGround,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "رجوع") } },
                actions = actions,
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = pageGround, scrolledContainerColor = pageGround),
            )
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

@Composable
fun AccountCard(content: @Composable ColumnScope.() -> Unit) {
    // Stretches the group to full width and hands the caller's ColumnScope content straight to
    // ErpSettingsGroup.
    ErpSettingsGroup(Modifier.fillMaxWidth(), content = content)
}

/** One account row; [end] picks the mark at its end, and a null [onClick] leaves it inert. */
@Composable
fun AccountRow(
    icon: ImageVector?,
    title: String,
    value: String? = null,
    end: RowEnd = RowEnd.Chevron,
    onClick: (() -> Unit)? = null,
) {
    // The clickable modifier is added only when onClick is non-null, so an inert row has no ripple
    // and no click action. Padding comes after clickable, so the touch area includes the padding.
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 20.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon, both the icon and its 14dp spacer are skipped, and the title starts right
        // at the 20dp row padding.
        if (icon != null) {
            Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.width(14.dp))
        }
        // weight(1f) gives the title all the width that is left and cuts it with an ellipsis,
        // which keeps the value and the end mark at the row's end.
        Text(title, Modifier.weight(1f), fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null or blank value draws nothing and also drops the 6dp gap before the mark.
        if (!value.isNullOrBlank()) {
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, maxLines = 1)
            Spacer(Modifier.width(6.dp))
        }
        // The when covers every RowEnd case. None maps to null, so no icon is drawn. The two
        // auto-mirrored icons flip with the layout direction.
        val mark = when (end) {
            RowEnd.Chevron -> Icons.AutoMirrored.Outlined.KeyboardArrowLeft
            RowEnd.Out -> Icons.AutoMirrored.Outlined.OpenInNew
            RowEnd.Updown -> Icons.Outlined.UnfoldMore
            RowEnd.None -> null
        }
        if (mark != null) Icon(mark, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The line between rows; [inset] starts it after the icon column. */
@Composable
fun RowLine(inset: Boolean = true) {
    // The 56dp inset equals 20dp row padding plus the 22dp icon plus the 14dp spacer, so an inset
    // line starts under the row titles. Without the inset, the line starts at the 20dp edge.
    HorizontalDivider(
        Modifier.padding(start = if (inset) 56.dp else 20.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * Same as AccountCard.
 */
@Composable
internal fun ProfileGroup(content: @Composable ColumnScope.() -> Unit) = AccountCard(content)

/**
 * A full-width divider that starts at 20dp, not under the icon column.
 */
@Composable
internal fun ProfileMenuDivider() = RowLine(false)

/**
 * A row with no icon and no value, ending in the default chevron. It is inert when onClick is
 * null.
 */
@Composable
internal fun SimpleArrowRow(title: String, onClick: (() -> Unit)? = null) = AccountRow(null, title, onClick = onClick)

