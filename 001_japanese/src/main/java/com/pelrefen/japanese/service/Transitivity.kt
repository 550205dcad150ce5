package com.pelrefen.japanese.service

/** Transitivity classification. */
enum class Transitivity { INTRANSITIVE, TRANSITIVE, UNKNOWN }
