package com.pelbevex.erp.feature.medical

/** A DICOM image reference: SOP instance, series, instance number, frame count and modality. */
private data class DicomImageRef(val sop: String, val series: String, val number: Int, val frames: Int, val modality: String)
