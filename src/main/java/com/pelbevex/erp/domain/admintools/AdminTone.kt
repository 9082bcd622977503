/*
 * Enumerates four tones, whose ordinals run Info, Success, Warning, then Error.
 */
package com.pelbevex.erp.domain.admintools

enum class AdminTone { Info, Success, Warning, Error }
