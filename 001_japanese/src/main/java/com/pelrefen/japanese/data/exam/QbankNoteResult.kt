/*
 * Holds a note-save reply; saved is null when the flag is absent.
 */
package com.pelrefen.japanese.data.exam

data class QbankNoteResult(val saved: Boolean? = null)
