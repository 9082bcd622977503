/*
 * Holds one engine's display fields and the snapshot sections it needs.
 */
package com.pelbevex.erp.feature.engines

data class EngineInfo(
    val id: String,
    val title: String,
    val description: String,
    val icon: String,
    val group: String,
    val needs: List<String>, // أي بيانات يحتاجها المحرك لتشغيله
)
