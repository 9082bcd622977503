/*
 * Loads the offline Arabic Vosk model for PelbevexPrivateSpeechRecognizer once per process and
 * hands the same Model to every later caller. The model folder is
 * filesDir/pelbevex-stt/vosk-model-ar (the JVM property pelbevex.stt.model may point elsewhere);
 * the model download itself is an outside service, so a device without the folder gets a
 * retryable failure instead of a model. Callbacks run on the loader thread.
 */
package com.pelbevex.storefront.voice

import android.content.Context
import java.io.File
import kotlin.concurrent.thread
import org.vosk.Model

object PelbevexOfflineArabicSttRuntime {
    @Volatile private var model: Model? = null
    private val lock = Any()

    fun modelDir(context: Context): File =
        System.getProperty("pelbevex.stt.model")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: File(context.filesDir, "pelbevex-stt/vosk-model-ar")

    fun obtainModel(
        context: Context,
        onStatus: (String) -> Unit,
        onReady: (Model) -> Unit,
        onError: (String) -> Unit,
    ) {
        model?.let { return onReady(it) }
        val dir = modelDir(context.applicationContext)
        thread(isDaemon = true, name = "PELBEVEX-STT-Model") {
            val loaded = try {
                synchronized(lock) {
                    model ?: run {
                        if (!File(dir, "am").isDirectory && !File(dir, "conf").isDirectory) {
                            null
                        } else {
                            onStatus("جارٍ تحميل نموذج التعرف على الكلام العربي...")
                            Model(dir.absolutePath).also { model = it }
                        }
                    }
                }
            } catch (t: Throwable) {
                onError("تعذر تحميل نموذج التعرف على الكلام المحلي.")
                return@thread
            }
            if (loaded == null) onError("نموذج التعرف على الكلام العربي غير مثبت على هذا الجهاز.") else onReady(loaded)
        }
    }
}
