/*
 * Constraint relations ≤, ≥ and =, each carrying its display symbol.
 */
package com.pelbevex.erp.data.decision

enum class Relation(val symbol: String) { LE("≤"), GE("≥"), EQ("=") }
