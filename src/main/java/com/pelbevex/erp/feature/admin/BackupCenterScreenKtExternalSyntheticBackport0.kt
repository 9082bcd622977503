/*
 * Declares an empty internal class that has a no-argument constructor and no members.
 */
package com.pelbevex.erp.feature.admin

internal class BackupCenterScreenKtExternalSyntheticBackport0 constructor()
