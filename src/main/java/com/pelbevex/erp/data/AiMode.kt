/*
 * Defines the AI modes, and PELBEVEX_PRIVATE is the only one declared.
 */
package com.pelbevex.erp.data

enum class AiMode {
    PELBEVEX_PRIVATE
}
