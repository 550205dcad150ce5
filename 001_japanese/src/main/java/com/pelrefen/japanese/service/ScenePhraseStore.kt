/*
 * Reads the bundled scene_phrases.json into categories and checks card uids before exposing them.
 * Lessons and cards are derived by flattening. Only categories is memoized, so the flattened lists
 * are rebuilt on every access.
 */
package com.pelrefen.japanese.service

import com.google.gson.Gson
import com.pelrefen.japanese.domain.model.ScenePhraseBundle
import com.pelrefen.japanese.domain.model.ScenePhraseCard
import com.pelrefen.japanese.domain.model.ScenePhraseCategory
import com.pelrefen.japanese.domain.model.ScenePhraseLesson
import com.pelrefen.japanese.platform.AppLog
import com.pelrefen.japanese.platform.PlatformContext

/**
 * 场景短句 bundle 的只读访问层。首次访问时解析一次、进程内缓存。
 * 解析失败返回空列表，不崩溃。
 */
class ScenePhraseStore(private val context: PlatformContext) {

    val categories: List<ScenePhraseCategory> by lazy {
        try {
            context.openBundledAsset("scene_phrases.json").bufferedReader().use {
                Gson().fromJson(it, ScenePhraseBundle::class.java)
            }.also { b ->
                // uid 须跨课唯一
                val uids = b.categories.flatMap { it.lessons }.flatMap { it.cards }
                    .map(ScenePhraseCard::uid)
                // Any card uid repeated across lessons throws here, and the catch turns that into
                // an empty list, so one duplicate hides the whole bundle.
                require(uids.distinct().size == uids.size) { "duplicate phrase uid" }
            }.categories
        } catch (e: Exception) {
            AppLog.w("ScenePhraseStore", "场景短句读取失败：${e.message}")
            emptyList()
        }
    }

    val lessons: List<ScenePhraseLesson> get() = categories.flatMap { it.lessons }

    val cards: List<ScenePhraseCard> get() = lessons.flatMap { it.cards }

    companion object {
        /**
         * Returns null for a card without audio; otherwise the audio value becomes the file-name
         * stem of an m4a address.
         */
        fun audioUrl(card: ScenePhraseCard): String? =
            card.audio?.let { "https://api.scene-audio.example/audio/scene/$it.m4a" }
    }
}
