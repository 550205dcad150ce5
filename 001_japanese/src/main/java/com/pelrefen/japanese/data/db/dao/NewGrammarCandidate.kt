/*
 * Holds an id and a cluster id, which may be null.
 */
package com.pelrefen.japanese.data.db.dao

public data class NewGrammarCandidate(
  public val id: Long,
  public val clusterId: Long?,
)
