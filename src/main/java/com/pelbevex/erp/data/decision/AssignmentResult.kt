package com.pelbevex.erp.data.decision

/** حل مسألة الإسناد/التخصيص. */
data class AssignmentResult(val assignment: List<Int>, val total: Double)
