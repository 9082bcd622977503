/*
 * Declares an empty class that holds no state and defines no behavior.
 */
package com.pelbevex.erp.data

class AccountClosureStateExternalSyntheticBackport0
