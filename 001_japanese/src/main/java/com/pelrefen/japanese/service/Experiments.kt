/*
 * The experiment registry and its bucketing rules. assign hashes the subject id with the
 * experiment id into [0, 1) and walks the cumulative weights, so one subject always gets the same
 * variant on every device and every launch. An exclusive group first picks one member experiment
 * per subject the same way; the subject takes part only in that one. The registry travels as a
 * JSON array with the server's snake_case keys.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.api.ExperimentDto
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object Experiments {
    /** 本地内置的实验；第一个变体即默认（对照）组。 */
    val DEFAULT_REGISTRY: List<Experiment> = listOf(
        Experiment(ExperimentPrefs.EXPERIMENT_RATING_SCALE, listOf("four", "two"), listOf(0.5, 0.5), null, true),
        Experiment(ExperimentPrefs.EXPERIMENT_FEEDBACK_LENGTH, listOf("short", "full"), listOf(0.5, 0.5), null, true),
        Experiment("grammar_lesson_first", listOf("lesson", "direct"), listOf(0.5, 0.5), null, true),
    )

    /** 分组结果在偏好里的键，例如 exp_rating_scale_2v4。 */
    fun prefKey(id: String): String = "exp_$id"

    /**
     * The variant [subjectId] gets in experiment [id], or null when there is no subject, the
     * experiment is missing, inactive or malformed, or the subject fell to another experiment of
     * its exclusive group.
     */
    fun assign(registry: List<Experiment>, subjectId: String?, id: String): String? {
        if (subjectId.isNullOrBlank()) return null
        val exp = registry.firstOrNull { it.id == id } ?: return null
        if (!exp.active || exp.variants.isEmpty() || exp.weights.size != exp.variants.size) return null
        exp.exclusiveGroup?.let { group ->
            val members = registry.filter { it.active && it.exclusiveGroup == group }.sortedBy { it.id }
            val pick = (bucket("$group:$subjectId") * members.size).toInt().coerceAtMost(members.size - 1)
            if (members[pick].id != id) return null
        }
        val total = exp.weights.sum()
        if (total <= 0.0) return null
        val point = bucket("$id:$subjectId") * total
        var acc = 0.0
        exp.variants.forEachIndexed { i, v ->
            acc += exp.weights[i]
            if (point < acc) return v
        }
        return exp.variants.last()
    }

    /** Stable hash of [key] mapped into [0, 1). */
    private fun bucket(key: String): Double {
        val d = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        var v = 0L
        for (i in 0 until 6) v = (v shl 8) or (d[i].toLong() and 0xFF)
        return v.toDouble() / (1L shl 48).toDouble()
    }

    fun toJson(registry: List<Experiment>): String = JSONArray().apply {
        registry.forEach { e ->
            put(
                JSONObject()
                    .put("id", e.id)
                    .put("variants", JSONArray(e.variants))
                    .put("weights", JSONArray(e.weights))
                    .put("exclusive_group", e.exclusiveGroup ?: JSONObject.NULL)
                    .put("active", e.active),
            )
        }
    }.toString()

    /** Null for a missing, malformed or empty cache. */
    fun fromJson(json: String?): List<Experiment>? {
        if (json.isNullOrBlank()) return null
        return runCatching {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                val variants = o.optJSONArray("variants")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                val weights = o.optJSONArray("weights")?.let { a -> (0 until a.length()).map { a.getDouble(it) } }
                build(
                    o.getString("id"), variants, weights,
                    o.optString("exclusive_group").takeIf { !o.isNull("exclusive_group") && it.isNotBlank() },
                    o.optBoolean("active", true),
                )
            }
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    fun fromDto(dtos: List<ExperimentDto>): List<Experiment> =
        dtos.mapNotNull { build(it.id, it.variants, it.weights, it.exclusive_group, it.active ?: true) }

    /** Drops experiments without variants; missing or mismatched weights become equal weights. */
    private fun build(id: String, variants: List<String>?, weights: List<Double>?, group: String?, active: Boolean): Experiment? {
        if (id.isBlank() || variants.isNullOrEmpty()) return null
        val w = weights?.takeIf { it.size == variants.size && it.all { x -> x >= 0.0 } }
            ?: List(variants.size) { 1.0 / variants.size }
        return Experiment(id, variants, w, group?.takeIf { it.isNotBlank() }, active)
    }
}
