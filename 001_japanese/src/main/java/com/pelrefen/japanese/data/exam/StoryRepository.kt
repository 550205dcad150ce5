/*
 * Serves story generation by sending the words and level to the backend's askStory inside
 * shadowCall and returning its reply.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.data.listen.shadowCall

/**
 * 默认的真实后端 [StorySource]：通过 shadowCall 调用后端生成短文。
 */
object StoryRepository : StorySource {

    private val api get() = ExamApiClient.api

    override suspend fun generate(words: List<StoryWord>, level: String): StoryResult =
        shadowCall {
            api.askStory(StoryRequest(words, level))
        }
}
