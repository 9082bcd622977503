/*
 * Click handler that selects a lesson for playback.
 */
package com.pelbevex.erp.feature.courses

import androidx.compose.runtime.MutableState

private class PlayLessonClick(
    private val lesson: CourseLesson,
    private val playing: MutableState<CourseLesson?>,
) : () -> Unit {
    override fun invoke() {
        // A lesson that is not playable leaves the current selection as it was.
        if (lesson.playable) playing.value = lesson
    }
}
