/*
 * Routes every AI request to local-only handling, whatever the request holds.
 */
package com.pelbevex.erp.ai

class PelbevexAiRouter { fun route(request: AiRequest): AiRoute = AiRoute.LOCAL_ONLY }
