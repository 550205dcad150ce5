/*
 * Contract for a platform recorder that writes to a given file with a platform-chosen extension
 * and reports amplitude.
 */
package com.pelrefen.japanese.platform

import java.io.File

interface AudioRecorder {
    val isRecording: Boolean

    val maxAmplitude: Int

    val fileExtension: String

    fun start(outputFile: File)

    fun stop()

    fun release()
}
