/*
 * Pairs a recognized word's text with its Double offset, as carried in RecognizedSegment.words.
 */
package com.pelrefen.japanese.platform

data class RecognizedWord(val text: String, val offset: Double)
