package com.pelbevex.erp.data.model

/** A named, described template: a set of items to add in one go. */
data class PmTemplate(val key: String, val name: String, val desc: String, val items: List<PmItem>)
