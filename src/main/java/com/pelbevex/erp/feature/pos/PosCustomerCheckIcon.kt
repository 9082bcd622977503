/*
 * Shows a primary-tinted check mark only when this row's customer has the same code as the one
 * held in the shared selection state; a null selection shows nothing.
 */
package com.pelbevex.erp.feature.pos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.model.Customer

internal class PosCustomerCheckIcon(
    private val customer: Customer,
    private val selectedCustomer: MutableState<Customer?>,
) {
    @Composable
    operator fun invoke() {
        // Reading the state's value inside the composable makes the icon recompose whenever the
        // selection changes.
        val selected = selectedCustomer.value
        if (selected?.code == customer.code) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
