/*
 * Each deep-link form maps to its NavHost route (AppDeepLink), and a second start's link
 * reaches the first instance through the single-instance lock (SingleInstance).
 */
package com.pelrefen.japanese.desktop

import com.pelrefen.japanese.ui.navigation.AppDeepLink
import com.pelrefen.japanese.ui.navigation.Screen
import java.nio.file.Files
import java.time.LocalDate
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Tests AppDeepLink.routeFor over accepted and rejected links, and SingleInstance forwarding
 * between starts that share one lock folder.
 */
class DeepLinkTest {
    @Test
    fun eachLinkFormMapsToItsRoute() {
        // Maps each link to its expected route. "trap" opens Home. A calendar link without a date
        // uses today's date, computed when the map is built.
        val expected = mapOf(
            "pelrefen://review" to Screen.Review.createRoute("N5"),
            "pelrefen://study" to Screen.Study.createRoute("N5", "经典模式"),
            "pelrefen://library" to Screen.Library.route,
            "pelrefen://ask" to Screen.Ask.route,
            "pelrefen://challenge/abc123" to Screen.ChallengeAccept.createRoute("abc123"),
            "pelrefen://trap" to Screen.Home.route,
            "pelrefen://home" to Screen.Home.route,
            "pelrefen://word/42" to Screen.WordDetail.createRoute(42),
            "pelrefen://word?id=7" to Screen.WordDetail.createRoute(7),
            "pelrefen://stats" to Screen.Stats.route,
            "pelrefen://transcribe" to Screen.AudioTranscribe.route,
            "pelrefen://calendar/2026-03-01" to Screen.DailyBrowse.createRoute("2026-03-01"),
            "pelrefen://calendar" to Screen.DailyBrowse.createRoute(LocalDate.now().toString()),
            "https://app-links.example/challenge/xyz" to Screen.ChallengeAccept.createRoute("xyz"),
        )
        // The link is passed as the message, so a failure names the link that broke.
        expected.forEach { (link, route) -> assertEquals(route, AppDeepLink.routeFor(link), link) }
        // An unknown path, word id 0, another https host and a non-URI must all give null.
        listOf("pelrefen://nowhere", "pelrefen://word/0", "https://other.example/challenge/1", "not a uri").forEach {
            assertNull(AppDeepLink.routeFor(it), it)
        }
    }

    @Test
    fun aSecondStartForwardsItsLinkToTheFirst() {
        // A new folder per run keeps this lock apart from any other instance.
        val dir = Files.createTempDirectory("single-instance-").toFile()
        val received = LinkedBlockingQueue<String>()
        // The first start gets the lock, returns true and keeps the callback that receives
        // forwarded links.
        assertTrue(SingleInstance.acquire(dir, emptyArray()) { received.put(it) })
        // Later starts return false. Their callback errors if called, and "--flag" is dropped so
        // only the link is forwarded.
        assertFalse(SingleInstance.acquire(dir, arrayOf("--flag", "pelrefen://word/42")) { error("not the primary") })
        // poll gives null after 5 seconds, which fails the comparison.
        assertEquals("pelrefen://word/42", received.poll(5, TimeUnit.SECONDS))
        assertFalse(SingleInstance.acquire(dir, arrayOf("https://app-links.example/challenge/9")) { error("not the primary") })
        assertEquals("https://app-links.example/challenge/9", received.poll(5, TimeUnit.SECONDS))
        // Without a link the second start only asks the first to show itself.
        assertFalse(SingleInstance.acquire(dir, emptyArray()) { error("not the primary") })
        assertEquals("show", received.poll(5, TimeUnit.SECONDS))
    }
}
