/*
 * Averse, neutral and seeking risk attitudes, each with an Arabic title.
 */
package com.pelbevex.erp.data.decision

enum class RiskAttitude(val title: String) {
    AVERSE("متجنب للمخاطرة"), NEUTRAL("محايد"), SEEKING("مقبل على المخاطرة")
}
