/*
 * Data holder for one named map point, given by its latitude and longitude.
 */
package com.pelbevex.erp.feature.transport

data class MapPin(val name: String, val lat: Double, val lng: Double)
