/*
 * Left out of PlansAndShare.kt: its private repeat of ShareApp (main/.../profile/ShareApp.kt holds the same four fields
 * and is the copy kept). Verbatim, commented out.
 */
package com.pelbevex.erp.feature.profile

// // نموذج بسيط لتطبيق متاح مُثبَّت على الجهاز
// private data class ShareApp(
//     val pkg: String,
//     val name: String,
//     val icon: ImageBitmap,
//     val web: ((String, String) -> String)?
// )
