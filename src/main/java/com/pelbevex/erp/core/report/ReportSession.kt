/*
 * Process-wide holder of the current user, marked @Volatile so writes are seen across threads.
 */
package com.pelbevex.erp.core.report

import com.pelbevex.erp.data.model.AuthUser

object ReportSession {
    @Volatile
    var user: AuthUser? = null
}
