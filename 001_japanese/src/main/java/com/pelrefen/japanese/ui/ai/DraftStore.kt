/*
 * Contract for persisting question drafts as strings under keys.
 */
package com.pelrefen.japanese.ui.ai

/** 问题草稿的读写存储 */
interface DraftStore {
    fun read(key: String): String
    fun write(key: String, value: String)
    fun clear()
}
