/*
 * Wraps the shadow-reading API in suspend functions that turn responses into lists and content for
 * the listening and reading screens, plus a local word-database lookup for share cards. Most calls
 * go through shadowCall, and a missing items or subtitles list becomes an empty list. Book lists
 * are then passed through listable. The two share helpers catch every error except cancellation
 * and return an empty map or null instead.
 */
package com.pelrefen.japanese.data.listen

import com.pelrefen.japanese.AppContainer
import com.pelrefen.japanese.platform.AppLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ListenRepository {
    /**
     * A getter, so ShadowApiClient.api is read again on every access instead of being captured
     * once.
     */
    private val api: ShadowApi get() = ShadowApiClient.api

    /**
     * A null sortOrder counts as 0, and id breaks ties: (null, id 5), (0, id 2), (1, id 1) sort to
     * ids 2, 5, 1.
     */
    suspend fun categories(): List<ShadowCategoryDto> =
        shadowCall { api.categories() }.items.orEmpty().sortedWith(compareBy({ it.sortOrder ?: 0 }, { it.id }))

    suspend fun allBooks(): List<ShadowBookDto> =
        listable(shadowCall { api.allBooks() }.items.orEmpty())

    suspend fun booksInCategory(categoryId: Int): List<ShadowBookDto> =
        listable(shadowCall { api.categoryBooks(categoryId) }.items.orEmpty())

    /** 列表里不展示 is_premium 书。 */
    fun listable(books: List<ShadowBookDto>): List<ShadowBookDto> = books.filter { !it.isPremium }

    suspend fun articles(bookId: Int): List<ShadowArticleDto> =
        shadowCall { api.articles(bookId) }.items.orEmpty()

    /**
     * 分享卡上可收藏词 → 词库等级名。只查 [ListenShareSubtitle.candidateWords] 给出的词，
     * 取「最容易」那个等级展示。查询失败时返回空表。
     */
    suspend fun shareWordLevels(
        lines: List<TimedLine>,
        activeLine: Int?,
    ): Map<String, String> {
        val words = ListenShareSubtitle.candidateWords(lines, activeLine)
        // With no candidate words, the database is never opened.
        if (words.isEmpty()) return emptyMap()
        return try {
            withContext(Dispatchers.IO) {
                val dao = AppContainer.instance.database.wordDao()
                // If two rows share the same kanji, associate keeps the last one.
                dao.easiestLevels(words.toList())
                    .associate { it.kanji to it.level }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w("ListenShare", "查分享卡词等级失败", e)
            emptyMap()
        }
    }

    /**
     * 这个 article 的小程序码图片字节。请求失败、没有响应体或内容为空时返回 null。
     */
    suspend fun shareMiniCode(articleId: Int): ByteArray? = try {
        // Not wrapped in shadowCall, so a non-success status gives null rather than an exception.
        val resp = api.articleWxacode(articleId)
        val body = resp.body()
        if (resp.isSuccessful && body != null) {
            // use closes the body after it is read, and the blocking read runs on IO.
            val bytes = withContext(Dispatchers.IO) { body.use { it.bytes() } }
            // A zero-length body also gives null.
            bytes.takeIf { it.isNotEmpty() }
        } else null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * Indexes follow the response order, because subtitles are not sorted here.
     */
    suspend fun subtitles(articleId: Int): List<TimedLine> =
        shadowCall { api.subtitles(articleId) }.subtitles.orEmpty()
            .mapIndexed { i, dto -> dto.toTimedLine(i) }

    suspend fun readingBooks(search: String?, level: String?): List<ReadingBookDto> =
        shadowCall {
            // Blank filters are passed as null rather than as empty strings.
            api.readingBooks(search = search?.takeIf { it.isNotEmpty() }, difficulty = level?.takeIf { it.isNotEmpty() })
        }.items.orEmpty()

    suspend fun readingBookDetail(bookId: Int): ReadingBookDetailDto =
        shadowCall { api.readingBookDetail(bookId) }

    suspend fun chapterContent(chapterId: Int): ChapterContent {
        val r = shadowCall { api.chapterSentences(chapterId) }
        val chapter = r.chapter ?: throw ShadowApiException.Decoding("响应里没有 chapter")
        // Sorting before mapIndexed makes each index follow sentenceOrder rather than the response
        // order.
        val lines = r.sentences.orEmpty()
            .sortedBy { it.sentenceOrder }
            .mapIndexed { i, s -> s.toTimedLine(i) }
        return ChapterContent(chapter, lines, ShadowApiClient.staticUrl(chapter.audioResourcePath))
    }
}
