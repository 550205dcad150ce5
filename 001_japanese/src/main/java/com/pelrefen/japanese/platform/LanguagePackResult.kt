/*
 * Outcome of AudioTranscriber.installLanguagePack: installed now, only queued by the system, or
 * failed with a message for the user.
 */
package com.pelrefen.japanese.platform

sealed interface LanguagePackResult {
    data object Installed : LanguagePackResult

    data object Scheduled : LanguagePackResult

    data class Failed(val message: String) : LanguagePackResult
}
