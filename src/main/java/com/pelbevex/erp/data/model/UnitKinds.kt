/*
 * Lists the unit types with their Arabic titles. normalize turns unknown or blank types into
 * Quantity, so title always finds a match.
 */
package com.pelbevex.erp.data.model

object UnitKinds{
    const val QUANTITY="Quantity"
    const val WEIGHT="Weight"
    const val VOLUME="Volume"
    const val LENGTH="Length"
    const val OTHER="Other"
    val all=listOf(QUANTITY to "عدد",WEIGHT to "وزن",VOLUME to "حجم",LENGTH to "طول",OTHER to "أخرى")
    fun normalize(value:String):String=all.firstOrNull{ it.first.equals(value.trim(), true) }?.first ?: QUANTITY
    fun title(value:String):String=all.first{ it.first==normalize(value) }.second
}
