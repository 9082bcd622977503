/*
 * Lists the routing choices for AI requests; only local-only exists.
 */
package com.pelbevex.erp.ai

enum class AiRoute {
    LOCAL_ONLY
}
