package com.pelbevex.erp.feature.medical

/** One ECG lead's samples. */
private class EcgLead(val name: String, val samples: FloatArray)
