/*
 * Models transcriber availability as three cases that callers can match exhaustively with when.
 */
package com.pelrefen.japanese.platform

/**
 * Runtime state of the on-device transcriber engine.
 *
 * Instead of a boolean, the three states form a sealed hierarchy so each
 * consumer gets enough information to show the right UI:
 *  - [Ready] -- transcription is available.
 *  - [NeedsLanguagePack] -- the language pack still has to be obtained.
 *  - [Unavailable] -- no engine is usable; [Unavailable.reason] says why.
 */
sealed interface TranscriberAvailability {
    data object Ready : TranscriberAvailability

    data object NeedsLanguagePack : TranscriberAvailability

    /**
     * Only this case carries data; the other two are singletons.
     */
    data class Unavailable(val reason: String) : TranscriberAvailability
}
