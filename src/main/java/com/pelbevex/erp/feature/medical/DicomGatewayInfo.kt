/*
 * Describes a DICOM gateway's status along with its AE title, port and addresses.
 */
package com.pelbevex.erp.feature.medical

data class DicomGatewayInfo(
    val enabled: Boolean,
    val running: Boolean,
    val failure: String,
    val aeTitle: String,
    val port: Int,
    val addresses: List<String>,
)
