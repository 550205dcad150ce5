/*
 * Carries one challenge between two users as snake_case fields, with camelCase getters that return
 * each field unchanged.
 */
package com.pelrefen.japanese.data.api

data class ChallengeResponse(
    val id: String,
    val challenger_id: String,
    val challenger_name: String,
    val challengee_id: String?,
    val challengee_name: String?,
    val jlpt_level: String,
    val word_count: Int,
    val word_ids: String,
    val challenger_score: Int?,
    val challengee_score: Int?,
    val challenger_time: Int?,
    val challengee_time: Int?,
    val status: String,
    val created_at: String,
    val expires_at: String
) {
    /**
     * There are no getters for id or status; read those properties directly.
     */
    fun getChallengerId(): String = challenger_id
    fun getChallengerName(): String = challenger_name
    fun getChallengeeId(): String? = challengee_id
    fun getChallengeeName(): String? = challengee_name
    fun getJlptLevel(): String = jlpt_level
    fun getWordCount(): Int = word_count
    fun getWordIds(): String = word_ids
    fun getChallengerScore(): Int? = challenger_score
    fun getChallengeeScore(): Int? = challengee_score
    fun getChallengerTime(): Int? = challenger_time
    fun getChallengeeTime(): Int? = challengee_time
    fun getCreatedAt(): String = created_at
    fun getExpiresAt(): String = expires_at
}
