/*
 * Holds one immutable snapshot of the library screen: the selected tab and JLPT level, word lists,
 * search paging flags, favorites, mistakes, word lists and packs, loading and error state, and
 * per-level totals.
 */
package com.pelrefen.japanese.ui.library

import com.pelrefen.japanese.data.db.entity.Word
import com.pelrefen.japanese.data.db.entity.WordList
import com.pelrefen.japanese.data.db.entity.WordPack
import com.pelrefen.japanese.domain.model.JLPTLevel

/**
 * Every field has a default, so LibraryUiState() is an empty starting state: tab 0, level N5, no
 * words, not loading and no error. copy() changes chosen fields and keeps the rest.
 */
data class LibraryUiState(
    val selectedTab: Int = 0,
    val selectedLevel: JLPTLevel = JLPTLevel.N5,
    val words: List<Word> = emptyList(),
    val searchQuery: String = "",
    val searchResults: List<Word> = emptyList(),
    val searchHasMore: Boolean = false,
    val searchLoading: Boolean = false,
    val favoriteWordIds: List<Long> = emptyList(),
    val favoriteWords: List<Word> = emptyList(),
    val mistakeWordIds: List<Long> = emptyList(),
    val mistakeWords: List<Word> = emptyList(),
    val mistakeCountMap: Map<Long, Int> = emptyMap(),
    val wordLists: List<WordList> = emptyList(),
    val wordListCounts: Map<Long, Int> = emptyMap(),
    val packs: List<WordPack> = emptyList(),
    val errorMessage: String? = null,
    val isLoading: Boolean = false,
    val wordCount: Int = 0,
    val levelWordCounts: Map<JLPTLevel, Int> = emptyMap(),
    val levelMasteredCounts: Map<JLPTLevel, Int> = emptyMap()
)
