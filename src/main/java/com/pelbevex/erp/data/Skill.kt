/*
 * Value holder for a skill: identity, texts, trigger strings, official and enabled flags, update
 * text and use count.
 */
package com.pelbevex.erp.data

data class Skill(
    val id: String,
    val name: String,
    val description: String,
    val instructions: String,
    val triggers: List<String>,
    val official: Boolean,
    val enabled: Boolean,
    val updated: String,
    /** Number of uses; 0 when not given. */
    val uses: Int = 0,
)
