/*
 * One detail line of feedback: its text, a kind that defaults to ZH, and an optional particle to
 * emphasise.
 */
package com.pelrefen.japanese.service

data class FeedbackLine(
    val text: String,
    val kind: FeedbackLineKind = FeedbackLineKind.ZH,
    /** Particle to emphasise ([ParticleEmphasis.None] = none). */
    val emphasis: ParticleEmphasis = ParticleEmphasis.None,
)
