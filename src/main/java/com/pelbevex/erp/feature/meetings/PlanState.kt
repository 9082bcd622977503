/*
 * Meeting plan states, each paired with an Arabic display title.
 */
package com.pelbevex.erp.feature.meetings

private enum class PlanState(val title: String) { Live("مباشر الآن"), Now("في موعده الآن"), Scheduled("مجدول"), Ended("انتهى") }
