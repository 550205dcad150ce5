/*
 * Connects the reading screen's callbacks to Compose state holders that are passed in as
 * MutableState parameters. Word taps, list picks and plain lookups all go through lookUp with the
 * token and its paragraph. lookupToken prefers a builtin dictionary entry and otherwise falls back
 * to a lookup in the context of the paragraph or the whole article. Category edits replace the
 * session held in ReadingSessionHolder, and the clipboard effect puts watcher hits into a
 * StateFlow.
 */
package com.pelrefen.japanese.ui.tools

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.service.ArticleClassification
import com.pelrefen.japanese.service.ArticleWordItem
import com.pelrefen.japanese.service.ReadingToken
import com.pelrefen.japanese.service.WordLookupResult
import kotlinx.coroutines.CoroutineScope

/** Looks the selected word up: the classified word, or else an exact match by lemma,
 *  resolves to its builtin detail; otherwise falls back to the contextual lookup. */
private suspend fun lookupToken(
    app: AppContainer,
    c: ArticleClassification,
    t: ReadingToken,
    p: Paragraph?,
): WordLookupResult? {
    val item = c.item(t.itemKey)
    if (item?.word != null) {
        // If the entry has no detail, control falls through to the contextual lookup below instead
        // of returning null.
        app.wordRepository.getWordDetail(item.word.id)?.let { return WordLookupResult.Builtin(it) }
    } else {
        // No preselected entry: prefer an exact builtin match by lemma.
        app.wordRepository.findWordExact(t.token.lemma)
            ?.let { w -> app.wordRepository.getWordDetail(w.id)?.let { d -> return WordLookupResult.Builtin(d) } }
    }
    // Without a paragraph the whole article text is the context, and the token range is already
    // relative to it.
    val context = p?.text ?: c.text
    // Token ranges are article offsets, so subtracting the paragraph start makes them
    // paragraph-relative: a token at 120 in a paragraph starting at 100 gives 20.
    val start = t.token.range.first - (p?.start ?: 0)
    // Keep the offset inside the context sentence.
    return app.wordLookupService.lookup(t.token.surface, context, start.coerceIn(0, maxOf(0, context.length - 1)))
}

@Composable
private fun UnusedProgress(viewed: Int, total: Int) {
    // This is the fraction viewed, so 3 of 12 gives 0.25, and a zero total shows 0 instead of
    // dividing by zero.
    LinearProgressIndicator(
        progress = { if (total == 0) 0f else viewed.toFloat() / total },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Starts or stops the reading clipboard watcher as the toggle says; stops it on dispose. */
private fun androidx.compose.runtime.DisposableEffectScope.clipboardWatchEffect(
    watcher: com.pelrefen.japanese.platform.ReadingClipboardWatcher,
    clipboardOn: androidx.compose.runtime.MutableState<Boolean>,
    clipboardHits: kotlinx.coroutines.flow.MutableStateFlow<String?>,
) =
    onDispose { watcher.stop() }.also {
        // This runs each time the effect enters, and the callback pushes every clipboard hit into
        // the flow; the onDispose above stops the watcher when the effect leaves.
        if (isClipboardOn(clipboardOn)) watcher.start { clipboardHits.value = it }
        else watcher.stop()
    }

private fun onLookupRequest(scope: CoroutineScope, selected: MutableState<ReadingToken?>, viewedKeys: MutableState<Set<String>>, lookup: MutableState<WordLookupResult?>, isLoading: MutableState<Boolean>, sheetOpen: MutableState<Boolean>, app: AppContainer, c: ArticleClassification, t: ReadingToken, p: Paragraph) = lookUp(scope, selected, viewedKeys, lookup, isLoading, sheetOpen, app, c, t, p)

private fun onMenuRequest(menuFor: MutableState<ReadingToken?>, t: ReadingToken) = setMenuFor(menuFor, t)

private fun onClipboardChanged(clipboardOn: MutableState<Boolean>, it: Boolean) = setClipboardOn(clipboardOn, it)

private fun onItemPicked(c: ArticleClassification, paragraphs: List<Paragraph>, scope: CoroutineScope, selected: MutableState<ReadingToken?>, viewedKeys: MutableState<Set<String>>, lookup: MutableState<WordLookupResult?>, isLoading: MutableState<Boolean>, sheetOpen: MutableState<Boolean>, app: AppContainer, item: ArticleWordItem) {
    // An item with no matching token in the article does nothing.
    val t = c.tokens.firstOrNull { it.itemKey == item.key } ?: return
    // A token outside every paragraph passes null, so lookupToken uses the whole article as
    // context.
    val p = paragraphs.firstOrNull { pp -> pp.contains(t) }
    lookUp(scope, selected, viewedKeys, lookup, isLoading, sheetOpen, app, c, t, p)
}

private fun onCategoryChanged(c: ArticleClassification, key: String, cat: com.pelrefen.japanese.service.ArticleWordCategory) {
    // The copy returned by withCategory is published through the session holder, so its readers
    // pick up the new category.
    ReadingSessionHolder.current.value = c.withCategory(key, cat)
}

private fun onPlainLookupRequest(scope: CoroutineScope, selected: MutableState<ReadingToken?>, viewedKeys: MutableState<Set<String>>, lookup: MutableState<WordLookupResult?>, isLoading: MutableState<Boolean>, sheetOpen: MutableState<Boolean>, app: AppContainer, c: ArticleClassification, t: ReadingToken, p: Paragraph) = lookUp(scope, selected, viewedKeys, lookup, isLoading, sheetOpen, app, c, t, p)

private fun onPlainMenuRequest(menuFor: MutableState<ReadingToken?>, t: ReadingToken) = setMenuFor(menuFor, t)

private fun onClipboardDismissed(selected: MutableState<ReadingToken?>, clipboardLookup: MutableState<WordLookupResult?>, lookup: MutableState<WordLookupResult?>, isLoading: MutableState<Boolean>, sheetOpen: MutableState<Boolean>) {
    // This clears the token selection and shows the clipboard result, and loading stays on while
    // that result is still null.
    setSelected(selected, null); setLookup(lookup, clipboardLookupValue(clipboardLookup)); setLoading(isLoading, clipboardLookupValue(clipboardLookup) == null)
    // On desktop the sheet is not opened here.
    if (!com.pelrefen.japanese.platform.isDesktop) setSheetOpen(sheetOpen, true)
}
