package com.pelbevex.erp.feature.medical

/** An ECG trace: its duration in seconds and its leads. */
private class EcgTrace(val seconds: Float, val leads: List<EcgLead>)
