/*
 * An IOException subtype that carries only a message, with no cause or extra fields.
 */
package com.pelbevex.erp.ai

import java.io.IOException

class PelbevexVoiceCoreUnavailableException(message: String) : IOException(message)
