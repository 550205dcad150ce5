/*
 * Lists the states of a voice recording and its playback.
 */
package com.pelrefen.japanese.ui.study

enum class RecordingState { IDLE, RECORDING, RECORDED, PLAYING_RECORDING }
