/*
 * Request body sent to askStory to generate one story.
 */
package com.pelrefen.japanese.data.exam

data class StoryRequest(
    val words: List<StoryWord>,       // 要串进同一篇文章的几个目标单词
    val level: String,                // 目标考级
)
