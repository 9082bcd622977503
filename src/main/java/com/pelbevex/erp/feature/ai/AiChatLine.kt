package com.pelbevex.erp.feature.ai

/** One exchange in the conversation. */
internal data class AiChatLine(
    val id: String,
    val fromUser: Boolean,
    val text: String,
    /** What the user actually typed. */
    val question: String = "",
    val failed: Boolean = false,
    val done: Boolean = true,
    /** The progress caption this turn is currently waiting on, or empty once it is not. */
    val status: String = "",
    /** The reply came from the realtime voice panel and was spoken aloud. */
    val spoken: Boolean = false
)
