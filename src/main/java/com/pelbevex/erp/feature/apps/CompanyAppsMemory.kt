/*
 * Keeps string-keyed caches for customer apps in memory for the whole process: remote bootstrap
 * data, reviews, app packages, logos, visibility state and icon settings. Entries last until the
 * process ends, since nothing here removes them.
 */
package com.pelbevex.erp.feature.apps

import androidx.compose.ui.graphics.ImageBitmap
import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreProductReview
import org.json.JSONObject

/**
 * مخبآت تطبيقات العملاء — تبقى في الذاكرة طوال عمر العملية.
 */
internal object CompanyAppsMemory {
    val remote = mutableMapOf<String, StoreBootstrap>()
    val reviews = mutableMapOf<String, List<StoreProductReview>>()            // مخبأ التقييمات
    val pkg = mutableMapOf<String, StoreAppPackage>()                        // مخبأ حزمة التطبيق
    val logo = mutableMapOf<String, ImageBitmap>()                            // مخبأ لوغو التطبيق
    val visibility = mutableMapOf<String, StoreVisibilityState>()            // مخبأ حالة الظهور
    val iconSettings = mutableMapOf<String, JSONObject>()
}
