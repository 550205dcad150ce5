/*
 * Declares the Retrofit suspend endpoints for categories, books, articles, subtitles, reading
 * books, chapter sentences and app config. Paths carry no leading slash, so they resolve under the
 * base URL that ShadowApiClient ends with "/". Most calls return a ShadowEnvelope that Gson
 * decodes. The wxacode call returns a raw body because it is not JSON. appConfig returns the whole
 * Response so the caller can read the status code after sending an ETag. Null query and header
 * arguments are dropped by Retrofit rather than sent. Page sizes default to 50 for books, 100 for
 * articles and 60 for reading books.
 */
package com.pelrefen.japanese.data.listen

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

// 影子英语 API 契约：路径全部相对 baseUrl（见 ShadowApiClient）。

interface ShadowApi {

    // --- 分类与书籍 ---

    @GET("api/client/categories")
    suspend fun categories(): ShadowEnvelope<ShadowPage<ShadowCategoryDto>>

    /** ?page&per_page */
    @GET("api/client/book/list")
    suspend fun allBooks(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 50,
    ): ShadowEnvelope<ShadowPage<ShadowBookDto>>

    /** 分类下的书籍：/category/{id}/books。 */
    @GET("api/client/category/{id}/books")
    suspend fun categoryBooks(
        @Path("id") categoryId: Int,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 50,
    ): ShadowEnvelope<ShadowPage<ShadowBookDto>>

    // --- 文章 ---

    /** 书→文章（分页）。 */
    @GET("api/client/book/{id}/articles")
    suspend fun articles(
        @Path("id") bookId: Int,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 100,
    ): ShadowEnvelope<ShadowPage<ShadowArticleDto>>

    // --- 字幕 ---

    /** 用文章 ID 查询。 */
    @GET("api/client/article/{id}/subtitles")
    suspend fun subtitles(
        @Path("id") articleId: Int,
    ): ShadowEnvelope<SubtitleResponse>

    /** 小程序码——原始响应体（**不是** JSON 信封）。 */
    @GET("api/client/article/{id}/wxacode")
    suspend fun articleWxacode(@Path("id") articleId: Int): Response<ResponseBody>

    // --- 阅读包（book/api/*，不在 /api/client/* 下）---

    @GET("book/api/books")
    suspend fun readingBooks(
        @Query("search") search: String? = null,
        @Query("difficulty") difficulty: String? = null,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 60,
    ): ShadowEnvelope<ReadingBookPage>

    /** 书籍详情。 */
    @GET("book/api/book/{id}")
    suspend fun readingBookDetail(@Path("id") bookId: Int): ShadowEnvelope<ReadingBookDetailDto>

    /**
     * Keyed by chapter id, not article id, and it takes no page parameters.
     */
    @GET("book/api/chapter/{id}/sentences")
    suspend fun chapterSentences(@Path("id") chapterId: Int): ShadowEnvelope<ChapterSentencesResponse>

    // --- App 端配置：etag 经 If-None-Match 发送，返回原始 Response 以便读取状态码 ---

    @GET("api/client/{client}/app-config")
    suspend fun appConfig(
        @Path("client") client: String,
        @Header("If-None-Match") etag: String? = null,
    ): Response<ShadowEnvelope<SurfacePayload>>
}
