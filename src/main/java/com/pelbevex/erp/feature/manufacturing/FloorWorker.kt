/*
 * Holds a worker's number and name, and whether they are checked in.
 */
package com.pelbevex.erp.feature.manufacturing

internal data class FloorWorker(val number: String, val name: String, val checkedIn: Boolean)
