package com.pelbevex.erp.feature.decision

/** A question in the decision guide together with its labelled options. */
internal class GuideNode(val question: String, val options: List<Pair<String, Any>>)
