/*
 * Holds one setup step as a title, a text line and its route.
 */
package com.pelbevex.erp.data

data class SetupStep(val title: String, val line: String, val route: String)
