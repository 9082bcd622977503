/*
 * Closes the drawer; SelectConversation launches it after swapping the shown conversation.
 */
package com.pelbevex.erp.feature.ai

import androidx.compose.material3.DrawerState

internal suspend fun CloseDrawerFromConversation(
    drawer: DrawerState
) {
    drawer.close()
}
