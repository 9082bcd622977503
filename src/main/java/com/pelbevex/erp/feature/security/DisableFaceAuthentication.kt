/*
 * Turns off face lock and both face-verification options by writing three settings through the app
 * graph.
 */
package com.pelbevex.erp.feature.security

import com.pelbevex.erp.core.AppGraph

/** تعطيل المصادقة بالوجه مع خيارات التحقق المرتبطة بها. */
suspend fun disableFaceAuthentication(graph: AppGraph) {
    graph.settings.setFaceLockEnabled(false)
    graph.settings.setFaceVerifyPasswordChange(false)
    graph.settings.setFaceVerifySensitiveOperations(false)
}
