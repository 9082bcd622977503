/*
 * An IllegalStateException subtype with a message, letting callers catch this case separately.
 */
package com.pelbevex.erp.ai

class OnDeviceAiUnsupported(message: String) : IllegalStateException(message)
