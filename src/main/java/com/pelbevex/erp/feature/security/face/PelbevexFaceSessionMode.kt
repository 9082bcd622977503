/*
 * Lists the two modes a face session runs in: enrolling a face or verifying one.
 */
package com.pelbevex.erp.feature.security.face

enum class PelbevexFaceSessionMode { ENROLL, VERIFY }
