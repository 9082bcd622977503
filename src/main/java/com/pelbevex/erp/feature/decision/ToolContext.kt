package com.pelbevex.erp.feature.decision

import com.pelbevex.erp.data.model.DecisionCase

/** Callbacks handed to the decision tools. */
class ToolContext(
    val other: (exclude: String) -> DecisionCase?,
    val open: (DecisionCase) -> Unit,
    val companyFill: (verdict: String) -> List<Pair<String, () -> DecisionCase?>>,
    val notify: (String) -> Unit,
    /** Every case of the session, and the company's cash, for tools that read other methods' data. */
    val all: List<DecisionCase> = emptyList(),
    val cash: Double = 0.0,
)
