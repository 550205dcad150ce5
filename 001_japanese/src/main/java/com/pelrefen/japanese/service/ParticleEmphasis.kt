/*
 * Turns a highlighting choice into the character ranges of particles in a sentence. The instance
 * method ranges returns early for None without tokenizing. Otherwise it tokenizes the sentence
 * with JapaneseMorphTokenizer and hands the tokens to the companion's ranges, which dispatches on
 * the variant; transitivity builds a Governing value from a verb's transitivity.
 */
package com.pelrefen.japanese.service

/**
 * 句中助词的高亮策略配置位。
 *
 * 输出统一为"要高亮的助词字符区间列表"。
 *
 *  - [None]：不高亮
 *  - [CaseParticles]：高亮所有属于 [ErrorFeedback.PARTICLES] 的助词
 *  - [Governing]：高亮某个动词支配的那一个助词
 *
 * [ParticleEmphasis.transitivity] 按动词的自/他动走势生成 [Governing]：
 * 自动词强调 が，他动词强调 を。
 */
sealed interface ParticleEmphasis {

    /** 不高亮 */
    data object None : ParticleEmphasis

    /** 格助词一律高亮 */
    data object CaseParticles : ParticleEmphasis

    /**
     * 支配型高亮：从 [verbLemma] 动词向左，高亮最近的、表层形为 [particle] 的那一个助词。
     */
    data class Governing(val verbLemma: String, val particle: String) : ParticleEmphasis

    /** 在 [sentence] 上产出需高亮的助词字符区间 */
    fun ranges(sentence: String): List<IntRange> =
        if (this is None) emptyList() else ranges(JapaneseMorphTokenizer.analyze(sentence), this)

    companion object {

        /** 由动词自/他动走势决定策略：自动词 → 支配「が」，他动词 → 支配「を」 */
        fun transitivity(verbLemma: String, isIntransitive: Boolean): ParticleEmphasis =
            Governing(verbLemma, if (isIntransitive) "が" else "を")

        /**
         * 从已分析 token 流产出高亮区间。
         * - [None] 不取。
         * - [CaseParticles]：命中 [ErrorFeedback.PARTICLES] 集的助词。
         * - [Governing]：从第一个词干为 [Governing.verbLemma] 的动词处向左找最近的符合
         *   [Governing.particle] 的助词，撞到其他动词或符号即止、不跨动词。
         */
        fun ranges(tokens: List<MorphToken>, emphasis: ParticleEmphasis): List<IntRange> = when (emphasis) {
            None -> emptyList()
            CaseParticles -> tokens
                .filter { it.pos == MorphPOS.PARTICLE && it.surface in ErrorFeedback.PARTICLES }
                .map { it.range }
            is Governing -> governing(tokens, emphasis)
        }

        // Returns at most one range. Example: tokens 本 (noun), を (particle), 読む (verb, lemma 読む)
        // with Governing(読む, を) give verbIndex 2, so the scan checks index 1 and returns the range
        // of を; a symbol token between them would make it return an empty list instead.
        private fun governing(tokens: List<MorphToken>, e: Governing): List<IntRange> {
            // Only the first verb with this lemma is used; later occurrences of the same lemma are
            // ignored.
            val verbIndex = tokens.indexOfFirst { it.pos == MorphPOS.VERB && it.lemma == e.verbLemma }
            if (verbIndex < 0) return emptyList()
            for (i in verbIndex - 1 downTo 0) {
                val t = tokens[i]
                if (t.pos == MorphPOS.VERB || t.pos == MorphPOS.SYMBOL) break // 撞相邻动词/符号：放弃
                if (t.pos == MorphPOS.PARTICLE && t.surface == e.particle) return listOf(t.range)
            }
            return emptyList()
        }
    }
}
