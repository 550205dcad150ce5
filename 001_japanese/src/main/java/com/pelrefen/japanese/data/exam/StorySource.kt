/*
 * Contract for producing a story from target words and a level.
 */
package com.pelrefen.japanese.data.exam

/** 真实 API 实现见 [StoryRepository]。 */
interface StorySource {
    suspend fun generate(words: List<StoryWord>, level: String): StoryResult
}
