/*
 * Builds the company and preparer names that a report carries, taking them from a user or from the
 * shared session user.
 */
package com.pelbevex.erp.core.report

import com.pelbevex.erp.data.model.AuthUser

data class ReportIssuer(
    val company: String,
    val preparedBy: String,
) {
    companion object {
        /**
         * A blank or missing company name falls back to fallbackCompany and then to a fixed
         * default; preparedBy uses the email when the full name is blank, and is empty when the
         * user is null.
         */
        fun of(user: AuthUser?, fallbackCompany: String = ""): ReportIssuer = ReportIssuer(
            company = (user?.companyName ?: "").ifBlank { fallbackCompany }.ifBlank { "PELBEVEX ERP" },
            preparedBy = (user?.fullName ?: "").ifBlank { user?.email ?: "" },
        )

        /**
         * Reads whatever user ReportSession holds at the moment of the call.
         */
        fun current(): ReportIssuer = of(ReportSession.user)
    }
}
