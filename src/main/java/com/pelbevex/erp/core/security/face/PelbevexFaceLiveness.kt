/*
 * Tracks a face across successive camera frames through two challenges, a blink and a head turn.
 * Their order and the turn direction are drawn once from the SecureRandom when the object is
 * built. Each update call checks the current challenge, sets latch flags from the face
 * measurements, and advances when the challenge is met. It then returns a State with the next
 * instruction and the fraction of challenges done. reset clears progress but keeps the drawn order
 * and direction.
 */
package com.pelbevex.erp.core.security.face

import com.google.mlkit.vision.face.Face

import java.security.SecureRandom

import kotlin.math.abs

/**
 * Randomized, on-device liveness challenge: a blink and a head turn in random
 * order, with a random turn direction.
 */
class PelbevexFaceLiveness(
    private val random: SecureRandom = SecureRandom()
) {
    data class State(
        val complete: Boolean,
        val instruction: String,
        val progress: Float
    )

    private enum class Challenge { BLINK, TURN }

    /**
     * Latches that record the required earlier pose within the current challenge; advance and
     * reset clear them.
     */
    private var sawClosedEyes = false
    private var sawNeutralBeforeTurn = false
    private val turnRight = random.nextBoolean()
    private val challenges: MutableList<Challenge> = if (random.nextBoolean()) {
        mutableListOf(Challenge.BLINK, Challenge.TURN)
    } else {
        mutableListOf(Challenge.TURN, Challenge.BLINK)
    }
    private var index = 0

    fun reset() {
        index = 0
        sawClosedEyes = false
        sawNeutralBeforeTurn = false
    }

    fun update(face: Face): State {
        if (index >= challenges.size) {
            return State(true, "تم التحقق من الحيوية — اثبت وجهك", 1f)
        }

        when (challenges[index]) {
            Challenge.BLINK -> {
                val left = face.leftEyeOpenProbability
                val right = face.rightEyeOpenProbability
                if (left != null && right != null) {
                    // Frames with a null eye probability are ignored. A blink needs one frame with
                    // both eyes below 0.35 and a later frame with both above 0.68.
                    if (left < 0.35f && right < 0.35f) sawClosedEyes = true
                    if (sawClosedEyes && left > 0.68f && right > 0.68f) advance()
                }
            }

            Challenge.TURN -> {
                val yaw = face.headEulerAngleY
                // The head must first be seen within 7 degrees of centre and only then pass 14
                // degrees in the drawn direction. For example, turning right, yaw 3 then 16
                // passes, but starting at 20 does not pass until the head comes back near centre.
                if (abs(yaw) < 7f) sawNeutralBeforeTurn = true
                val reached = if (turnRight) yaw > 14f else yaw < -14f
                if (sawNeutralBeforeTurn && reached) advance()
            }
        }

        // Checked again because advance on this frame may have finished the last challenge.
        if (index >= challenges.size) {
            return State(true, "تم التحقق من الحيوية — اثبت وجهك", 1f)
        }

        val instruction = when (challenges[index]) {
            Challenge.BLINK -> "ارمش بعينيك مرة واحدة"
            Challenge.TURN -> if (turnRight) "حرّك رأسك قليلًا إلى اليمين" else "حرّك رأسك قليلًا إلى اليسار"
        }
        // Progress is challenges done over total, e.g. index 1 gives 1/2 = 0.5.
        return State(false, instruction, index.toFloat() / challenges.size)
    }

    private fun advance() {
        index += 1
        // Clearing the latches means the next challenge needs fresh evidence from later frames.
        sawClosedEyes = false
        sawNeutralBeforeTurn = false
    }
}
