package com.pelbevex.erp.data

/** A skipped line and the reason it was skipped. */
data class SkippedLine(val text: String, val why: String)
