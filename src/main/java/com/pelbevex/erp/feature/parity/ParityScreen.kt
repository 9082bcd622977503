/*
 * Feature parity with the desktop app: every section of the sections catalogue, grouped as on the
 * sections screen, marked as available on this phone or as working only in the Windows app (with
 * the pages it has there).
 */
package com.pelbevex.erp.feature.parity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.common.PelbevexTopBar
import com.pelbevex.erp.feature.modules.sectionGroups
import com.pelbevex.erp.ui.theme.PelbevexPalette

@Composable
fun ParityScreen(onBack: () -> Unit) {
    val groups = sectionGroups
    val total = groups.sumOf { it.entries.size }
    val here = groups.sumOf { g -> g.entries.count { !it.windowsOnly } }
    Scaffold(topBar = { PelbevexTopBar("تطابق الميزات", onBack) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                Text("$here من $total قسمًا متاحة على هذا الجوال.", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
            }
            groups.forEach { group ->
                item(key = "g:${group.title}") {
                    Text(group.title, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
                }
                items(group.entries, key = { "${group.title}:${it.key}" }) { entry ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Icon(entry.icon, null, tint = entry.color, modifier = Modifier.size(22.dp))
                        Column(Modifier.weight(1f)) {
                            Text(entry.title)
                            if (entry.windowsOnly) Text(entry.windowsPages.joinToString("، "), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Text(
                            if (entry.windowsOnly) "ويندوز فقط" else "متاح",
                            color = if (entry.windowsOnly) PelbevexPalette.amber else PelbevexPalette.green,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
