/*
 * Lists ranking modes, pairing each with an Arabic display title and a Material icon.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** Ranking modes, each with a title and an icon. */
internal enum class RankKind(val title: String, val icon: ImageVector) {
    /**
     * Declaration order fixes ordinal and the order of entries, so reordering changes any
     * iteration over them.
     */
    Demand("الأكثر طلبًا", Icons.Default.LocalFireDepartment),
    Rated("الأعلى تقييمًا", Icons.Default.Star),
    Newest("وصل حديثًا", Icons.Default.NewReleases),
    Fastest("الأسرع تجهيزًا", Icons.Default.Bolt)
}
