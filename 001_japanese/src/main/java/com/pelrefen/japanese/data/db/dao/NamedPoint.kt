/*
 * Holds a numeric id together with its name as one result row.
 */
package com.pelrefen.japanese.data.db.dao

public data class NamedPoint(
  public val id: Long,
  public val name: String,
)
