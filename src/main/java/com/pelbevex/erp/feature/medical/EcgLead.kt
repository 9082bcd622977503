package com.pelbevex.erp.feature.medical

/** One ECG lead's samples. */
internal class EcgLead(val name: String, val samples: FloatArray)
