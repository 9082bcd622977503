/*
 * Holds one decision-guide answer: suggested tools, lessons and a reason.
 */
package com.pelbevex.erp.feature.decision

internal class GuideAnswer(val tools: List<String>, val lessons: List<String>, val why: String)
