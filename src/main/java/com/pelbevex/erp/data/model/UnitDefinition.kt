/*
 * Describes a measurement unit and moves it to and from JSON field maps. fromFields accepts
 * several key spellings, toFields writes a normalized record, and merge collapses rows that share
 * an identity.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class UnitDefinition(
    val code:String,
    val arabicName:String,
    val englishName:String,
    val symbol:String,
    val decimalPlaces:Int,
    val baseUnitCode:String,
    val conversionFactor:Double,
    val status:String,
    val unitType:String = UnitKinds.QUANTITY,
    val entityIds:List<String> = emptyList(),
    val version:Long = 0L
){
    /**
     * A blank status counts as active, and any unrecognized status counts as inactive, including
     * the suspended value that toFields writes.
     */
    val isActive:Boolean get() = status.isBlank() || status == "نشط" || status.equals("active", true) || status == "1" || status.equals("true", true)
    val isBase:Boolean get() = baseUnitCode.isBlank() || baseUnitCode.equals(code, true)
    val displayName:String get() = arabicName.ifBlank{ englishName.ifBlank{ symbol.ifBlank{ code } } }
    /**
     * merge groups rows on this value, so symbols "KG" and "kg" collapse into one unit.
     */
    val identity:String get() = (symbol.ifBlank{ code }).trim().lowercase()
    /**
     * DecimalPlaces is clamped to 0..6, and the factor is floored at 0.000001 and written under
     * both factor keys. A base unit always writes 1.0.
     */
    fun toFields():JSONObject=JSONObject()
        .put("Code",code)
        .put("ArabicName",arabicName)
        .put("EnglishName",englishName)
        .put("Symbol",symbol)
        .put("DecimalPlaces",decimalPlaces.coerceIn(0,6))
        .put("BaseUnitCode",if(isBase)"" else baseUnitCode)
        .put("ConversionFactor",(if(isBase)1.0 else conversionFactor).coerceAtLeast(0.000001))
        .put("ConversionFactorToBase",(if(isBase)1.0 else conversionFactor).coerceAtLeast(0.000001))
        .put("UnitType",UnitKinds.normalize(unitType))
        .put("IsBaseUnit",isBase)
        .put("IsActive",isActive)
        .put("Status",if(isActive)"نشط" else "موقوف")
    companion object {
        // Returns the trimmed value of the first key that is present, non-null and non-empty, or
        // an empty string if none is.
        private fun text(obj:JSONObject,vararg keys:String):String=keys.firstNotNullOfOrNull { key -> if(obj.has(key) && !obj.isNull(key)) obj.opt(key)?.toString()?.trim()?.takeIf { it.isNotEmpty() } else null }.orEmpty()
        // A comma decimal is accepted, so "2,5" parses as 2.5. Values that are zero, negative or
        // unparsable fall through to the next key, then to default.
        private fun number(obj:JSONObject,default:Double,vararg keys:String):Double=keys.firstNotNullOfOrNull { key -> if(obj.has(key) && !obj.isNull(key)) obj.opt(key)?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it > 0.0 } else null } ?: default
        fun fromFields(f:JSONObject):UnitDefinition{
            val active=text(f,"IsActive","isActive")
            // Without a Status field, an IsActive of "0" or "false" gives the suspended status,
            // and anything else gives active.
            val status=text(f,"Status","status").ifBlank{ if(active.lowercase()=="0" || active.lowercase()=="false") "موقوف" else "نشط" }
            val code=text(f,"Code","code")
            val base=text(f,"BaseUnitCode","baseUnitCode").let{ if(it.equals(code,true)) "" else it }
            // Entity ids and version are not read, so they keep their defaults.
            return UnitDefinition(code,text(f,"ArabicName","arabicName","Name","name"),text(f,"EnglishName","englishName"),text(f,"Symbol","symbol"),(text(f,"DecimalPlaces","decimalPlaces").toIntOrNull() ?: 0).coerceIn(0,6),base,if(base.isBlank()) 1.0 else number(f,1.0,"ConversionFactor","conversionFactorToBase","ConversionFactorToBase","conversionFactor"),status,UnitKinds.normalize(text(f,"UnitType","unitType")))
        }
        // Keeps the highest version per identity and unions the entity ids of all duplicates.
        fun merge(rows:List<UnitDefinition>):List<UnitDefinition> = rows.filter{ it.identity.isNotBlank() }.groupBy{ it.identity }.map{(_,samples)->(samples.maxByOrNull{ it.version } ?: samples.last()).copy(entityIds = samples.flatMap{ it.entityIds }.distinct())}
    }
}
