/*
 * Shows a scaffold titled by the catalog module that matches the key, with an empty body.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import com.pelbevex.erp.domain.ModuleCatalog
import com.pelbevex.erp.feature.common.PelbevexTopBar

@Composable
fun ModuleScreen(key: String, onBack: () -> Unit) {
    val module = ModuleCatalog.all.firstOrNull { it.key == key }
        Scaffold(
            topBar = { PelbevexTopBar(module?.ar ?: key, onBack) },
        ) { }
}
