/*
 * Shows a module's hub screen: a white scaffold whose top bar has a back button and a layout
 * toggle, with the body handed to ModuleHubBody along with the actions, the shared layout state
 * and the scaffold padding.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.pelbevex.erp.domain.ModuleCatalog
import com.pelbevex.erp.feature.platforms.globalPlatform

@Composable
fun ModuleHubScreen(key: String, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // Yields null when no catalog entry has this key, which makes the title fall back.
    val module = ModuleCatalog.all.find { it.key == key }
    // Keyed on key, so the actions are rebuilt only when the module changes, not on every
    // recomposition.
    val actions = remember(key) { hubActions(key) }
    // The same layout state goes to the top-bar button and the body, so a toggle in the bar
    // changes the body.
    val layout = rememberSectionsLayout()
    Scaffold(
        topBar = {
            TopAppBar(
                // Title falls back to the global platform title, then to the raw key
                title = { Text(module?.ar ?: globalPlatform(key)?.title ?: key, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                },
                actions = { SectionsLayoutButton(layout) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SectionsWhite, scrolledContainerColor = SectionsWhite),
            )
        },
        containerColor = SectionsWhite,
    ) { inner ->
        ModuleHubBody(key, layout, actions, onOpen, inner)
    }
}

/**
 * categoryKey defaults to null, so an action can be built from a key and title alone.
 */
data class HubAction(val key: String, val title: String, val categoryKey: String? = null)
