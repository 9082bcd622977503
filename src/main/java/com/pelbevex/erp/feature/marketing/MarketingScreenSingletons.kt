/*
 * Holds composable lambdas for the marketing screens in one object, so each is built once and the
 * same instance is passed on every recomposition.
 */
package com.pelbevex.erp.feature.marketing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddTask
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.feature.records.RecordActions

internal object MarketingScreenSingletons {
    /**
     * Adapts SwotGrid to the (RecordData, RecordActions) slot shape by forwarding its item
     * callback to actions.open.
     */
    val swotGridLambda: @Composable (RecordData, RecordActions) -> Unit = { data, actions ->
        SwotGrid(data, { actions.open(it) })
    }
    /**
     * The icon carries an Arabic content description for accessibility, because it has no visible
     * label.
     */
    val callIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Call, "اتصال", tint = green)
    }
    /**
     * The icon has a null description because the text beside it already names the action; a 6 dp
     * spacer separates them.
     */
    val followUpButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AddTask, null)
        Spacer(Modifier.width(6.dp))
        Text("متابعة جديدة")
    }
    /**
     * Uses the same icon, gap and label layout as the follow-up button, here for opening a deal.
     */
    val openDealButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Handshake, null)
        Spacer(Modifier.width(6.dp))
        Text("فتح صفقة")
    }
}
