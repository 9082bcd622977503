/*
 * Holds the floating action button's label, icon and click handler, which screens set to
 * reconfigure one shared button.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector

class FabHost {
    var text by mutableStateOf<String?>(null)
    var icon: ImageVector by mutableStateOf(Icons.Default.Add)
    /**
     * Not snapshot state, so changing it alone does not recompose.
     */
    var action: () -> Unit = {}
}
