package com.pelbevex.erp.feature.ai

/** One choice in the model picker. */
internal data class AiModelOption(val id: String, val name: String, val note: String)
