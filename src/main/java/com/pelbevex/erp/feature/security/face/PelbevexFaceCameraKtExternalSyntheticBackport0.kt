/*
 * Declares an empty class with no members, constructor logic or state.
 */
package com.pelbevex.erp.feature.security.face

class PelbevexFaceCameraKtExternalSyntheticBackport0
