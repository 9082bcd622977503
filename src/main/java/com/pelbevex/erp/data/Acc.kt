package com.pelbevex.erp.data

/** A branch label together with the keys grouped under it. */
data class Acc(val label: String, val keys: Set<String>)
