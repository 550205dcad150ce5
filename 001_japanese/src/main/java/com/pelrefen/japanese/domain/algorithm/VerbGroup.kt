/*
 * Names the three verb conjugation groups, each with a Japanese display label.
 */
package com.pelrefen.japanese.domain.algorithm

enum class VerbGroup(val label: String) {
    GODAN("五段"),      // 五段动词
    ICHIDAN("一段"),    // 一段动词
    IRREGULAR("不規則")  // する/くる
}
