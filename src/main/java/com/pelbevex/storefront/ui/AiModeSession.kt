package com.pelbevex.storefront.ui

// جلسة محفوظة: معرّفها وعنوانها ورسائلها.
internal data class AiModeSession(val id: Long, val title: String, val messages: List<AiModeMessage>)
