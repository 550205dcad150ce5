/*
 * Holds the single invite code string sent when joining a group.
 */
package com.pelrefen.japanese.data.api

data class JoinGroupRequest(val invite_code: String)
