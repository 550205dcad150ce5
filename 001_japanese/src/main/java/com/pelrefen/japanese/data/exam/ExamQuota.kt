/*
 * Holds an exam quota's remaining count and limit; null means not provided.
 */
package com.pelrefen.japanese.data.exam

data class ExamQuota(val remaining: Int? = null, val limit: Int? = null)
