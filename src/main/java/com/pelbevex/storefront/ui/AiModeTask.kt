package com.pelbevex.storefront.ui

import androidx.compose.ui.graphics.vector.ImageVector

// مهمة جاهزة: عنوان الزر وأيقونته والطلب الذي يُرسَل.
data class AiModeTask(val label: String, val icon: ImageVector, val prompt: String)
