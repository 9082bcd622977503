package com.pelbevex.erp.feature.profile

// A web document identified by its title and slug.
data class WebDoc(val title: String, val slug: String)
