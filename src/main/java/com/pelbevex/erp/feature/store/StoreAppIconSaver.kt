/*
 * Saves the icon editor's current settings by reading shared Compose state, posting it as one JSON
 * object to the given path, and reporting the outcome through note.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import java.time.Instant
import org.json.JSONObject

/** يحفظ أيقونة التطبيق. */
internal class StoreAppIconSaver(
    private val saving: MutableState<Boolean>,
    private val mode: MutableState<String>,
    private val image: MutableState<String>,
    private val background: MutableState<String>,
    private val letter: MutableState<String>,
    private val letterColor: MutableState<String>,
    private val scale: MutableFloatState,
    private val graph: AppGraph,
    private val path: String,
    private val note: MutableState<String>
) {
    suspend fun save() {
        saving.value = true
        val body = JSONObject()
            .put("mode", mode.value)
            .put("imageDataUrl", if (mode.value == "image") image.value else "")
            .put("background", background.value)
            .put("letter", letter.value)
            .put("letterColor", letterColor.value)
            .put("scale", scale.floatValue.toDouble())
            .put("updatedAt", Instant.now().toString())
        // runCatching turns a failed post into an error message instead of a throw, so the saving
        // flag raised above is always lowered afterwards.
        note.value = runCatching { graph.apiClient.post(path, body) }
            .fold(
                { "حُفظت الأيقونة. اضغط «تحديث» في صفحة التطبيقات لبناء التطبيق بها." },
                { "تعذر الحفظ: ${it.message}" }
            )
        saving.value = false
    }
}
