package com.pelbevex.erp.feature.apps

import androidx.compose.ui.graphics.Color

/** Static summary of a store product's app panel. */
private class StoreAppInfo(
    val name: String,
    val slug: String,
    val company: String,
    val description: String,
    val logoUrl: String,
    val primary: Color,
    val phone: String,
    val email: String,
    val country: String,
    val currency: String,
    val services: List<String>,
    val published: Boolean,
    val shots: List<String>,
    val productCount: Int,
    val categoryCount: Int,
    val updatedAt: String,
)
