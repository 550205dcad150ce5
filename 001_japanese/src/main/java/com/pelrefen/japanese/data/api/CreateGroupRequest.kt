/*
 * Request body for a group: a name, an optional description and a public flag.
 */
package com.pelrefen.japanese.data.api

data class CreateGroupRequest(
    val name: String,
    val description: String?,
    val is_public: Boolean
)
