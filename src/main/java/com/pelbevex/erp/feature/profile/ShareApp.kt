package com.pelbevex.erp.feature.profile

import androidx.compose.ui.graphics.ImageBitmap

// A share target: package, name, icon and an optional web share builder.
class ShareApp(
    val pkg: String,
    val name: String,
    val icon: ImageBitmap,
    val web: ((String, String) -> String)?,
)
