/*
 * Declares an empty public class with only the default constructor and no behavior.
 */
package com.pelbevex.erp.feature.products

public class ExternalSyntheticBackport0
