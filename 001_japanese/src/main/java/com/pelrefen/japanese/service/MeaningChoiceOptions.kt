/*
 * Builds a shuffled multiple-choice list of meanings: the correct one plus distinct distractors,
 * up to count in total.
 */
package com.pelrefen.japanese.service

object MeaningChoiceOptions {

    fun build(
        correct: String,
        candidates: List<String>,
        count: Int = 4,
        expandedCandidates: () -> List<String> = { emptyList() }
    ): List<String> {
        if (count <= 0) return emptyList()

        val seen = hashSetOf(correct)
        val options = mutableListOf(correct)

        appendDistinct(options, count, seen, candidates)
        // expandedCandidates is called only when the first pool falls short. For example, with
        // count 4 and two usable candidates, two more are sought there.
        if (options.size < count) {
            appendDistinct(options, count, seen, expandedCandidates())
        }
        return options.shuffled()
    }

    private fun appendDistinct(
        target: MutableList<String>,
        limit: Int,
        seen: HashSet<String>,
        pool: List<String>
    ) {
        for (meaning in pool.shuffled()) {
            if (target.size >= limit) return
            // Skips empty strings and repeats, including the correct meaning already in seen.
            if (meaning.isNotEmpty() && seen.add(meaning)) {
                target += meaning
            }
        }
    }
}
