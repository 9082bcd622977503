package com.pelbevex.erp.data

/** Bir arama sonucu. */
data class SearchEntry(
    val id: String, val title: String, val subtitle: String, val category: String,
    val routeKey: String, val searchText: String
)
