/*
 * Declares an empty final class with no members or behaviour.
 */
package com.pelbevex.erp.data

public final class DesktopDashboardBreakdownExternalSyntheticBackport0 {

}
