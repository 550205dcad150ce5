/*
 * The content site through the app's ShadowAuthRepository, ShadowApiClient and
 * ListenRepository against the stand-in content server: a listening article's subtitles, the
 * login bridge, and the refresh on 401 (once, and giving up when the refresh is refused).
 */
package com.pelrefen.japanese.data.listen

import com.pelrefen.japanese.data.api.StandIn
import com.pelrefen.japanese.data.exam.ShadowAuthRepository
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Each test signs in through StandIn.signedInApp, calls ListenRepository and then checks the
 * results or the server's request log.
 */
class ContentSiteTest {
    /**
     * Runs StandIn.cleanUp after every test in this class.
     */
    @AfterTest
    fun cleanUp() = StandIn.cleanUp()

    @Test
    fun listeningArticleSubtitlesComeAsTimedLines() = runBlocking {
        StandIn.signedInApp()
        // Each first() throws if the content has no category, book or article, so the test needs
        // at least one of each.
        val category = ListenRepository.categories().first()
        val book = ListenRepository.booksInCategory(category.id).first()
        val article = ListenRepository.articles(book.id).first()
        val lines = ListenRepository.subtitles(article.id)
        assertTrue(lines.size > 1)
        // Line indices must run 0, 1, 2, … in list order.
        assertEquals(lines.indices.toList(), lines.map { it.index })
        // Starts must strictly increase. Each line's start must also come before its end, but
        // zipWithNext checks this only for lines that have a successor, so the last line's end is
        // never tested.
        assertTrue(lines.zipWithNext().all { (a, b) -> a.start < b.start && a.start < a.end })
        val first = lines.first()
        assertTrue(first.text.isNotBlank())
        assertNotNull(first.translation)
        assertTrue(first.supportsWordHighlight)
        // The tokens spell the line, and timings fall inside it.
        assertEquals(first.text, first.tokens.joinToString("") { it.surface })
        // A margin of 0.001 on each side allows token times to sit exactly on the line's bounds
        // despite rounding.
        assertTrue(first.tokens.all { it.start >= first.start - 0.001 && it.end <= first.end + 0.001 })
        assertTrue(first.tokens.any { it.hasRuby })
    }

    @Test
    fun contentLoginRefreshesAnExpiredTokenOnceAndRetries() = runBlocking {
        StandIn.signedInApp()
        assertTrue(ShadowAuthRepository.state.value is ShadowAuthRepository.LinkState.Linked)
        val before = assertNotNull(ShadowAuthRepository.getAccessToken())
        assertTrue(ListenRepository.categories().isNotEmpty())

        // Sleeps half a second past the access lifetime. For example, a lifetime of 2 gives 2 500
        // ms.
        Thread.sleep(StandIn.ACCESS_TTL_SEC * 1000 + 500)
        // Only log lines written after this mark are counted below.
        val mark = StandIn.logLines().size
        assertTrue(ListenRepository.categories().isNotEmpty())
        val after = assertNotNull(ShadowAuthRepository.getAccessToken())
        assertNotEquals(before, after)
        // Waits for at least two category requests: the refused one and the retry.
        val calls = StandIn.requestsSince(mark, "/api/client/categories", atLeast = 2)
        // Each log line ends in "-> " followed by the status code.
        assertEquals(listOf("401", "200"), calls.map { it.substringAfterLast("-> ") })
        assertEquals(1, StandIn.requestsSince(mark, "POST /api/auth/refresh").size)
    }

    @Test
    fun aRefusedRefreshSignsOutWithoutRetrying() = runBlocking {
        val app = StandIn.signedInApp()
        // Deleting the account on the server leaves the content tokens pointing at nobody: both
        // are refused.
        app.apiService.deleteAccount("Bearer ${app.authService.accessToken}")
        val mark = StandIn.logLines().size
        assertFailsWith<ShadowApiException.LoginRequired> { ListenRepository.categories() }
        assertFalse(ShadowAuthRepository.isLinked())
        assertEquals(ShadowAuthRepository.LinkState.Idle, ShadowAuthRepository.state.value)
        // The refused refresh is tried only once.
        assertEquals(1, StandIn.requestsSince(mark, "POST /api/auth/refresh").size)
        // Waits 300 ms so that a late retry would reach the log before the count.
        Thread.sleep(300)
        assertEquals(1, StandIn.requestsSince(mark, "/api/client/categories").size)
    }
}
