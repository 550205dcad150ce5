/*
 * Title, artist and optional artwork URL that describe a track passed to load.
 */
package com.pelrefen.japanese.platform

data class AudioMeta(val title: String, val artist: String, val artworkUrl: String?)
