/*
 * Lists the phases of a mock exam: config, loading, answering and result.
 */
package com.pelrefen.japanese.ui.study

enum class MockExamPhase { CONFIG, LOADING, ANSWERING, RESULT }
