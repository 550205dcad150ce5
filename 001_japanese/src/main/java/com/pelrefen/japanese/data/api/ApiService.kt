/*
 * Declares the app's backend HTTP contract for Retrofit, which turns each suspend method into one
 * request against a path relative to the Retrofit base URL. Request and response bodies use the
 * types in this package. Authenticated calls take the Authorization header value as an explicit
 * argument, so every caller must pass the token on each call. Several sync areas pair an upload
 * POST with a download GET on the same path, and their downloads page through results with since
 * and cursor queries.
 */
package com.pelrefen.japanese.data.api

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Each suspend method runs the call without blocking the caller. For methods that declare a
 * response type, an HTTP error status is thrown as an exception rather than returned.
 */
interface ApiService {
    // 鉴权
    @POST("api/app/auth/login")
    suspend fun login(@Body body: Map<String, String>): AuthResponse

    /**
     * Like login, the body is an untyped string map, so the compiler cannot check that key names
     * match the server's. A mistyped key only fails at runtime.
     */
    @POST("api/app/auth/register")
    suspend fun register(@Body body: Map<String, String>): AuthResponse

    // 验证码登录
    @POST("api/app/auth/code/send")
    suspend fun sendLoginCode(@Body body: Map<String, String>): SendCodeResponse

    /**
     * Second step of the code flow after sendLoginCode. It returns the same AuthResponse as login
     * and register, so callers can treat all three results alike.
     */
    @POST("api/app/auth/code/login")
    suspend fun loginWithCode(@Body body: Map<String, String>): AuthResponse

    /**
     * The token string is sent unchanged as the header value, so any scheme prefix must already be
     * part of it.
     */
    @GET("api/app/auth/me")
    suspend fun getMe(@Header("Authorization") token: String): UserResponse

    /**
     * Shares its path with getMe and deleteAccount, and the HTTP verb alone selects the action. It
     * returns the updated user.
     */
    @PUT("api/app/auth/me")
    suspend fun updateMe(@Header("Authorization") token: String, @Body body: UpdateProfileRequest): UserResponse

    @Multipart
    @POST("api/app/auth/avatar")
    suspend fun uploadAvatar(@Header("Authorization") token: String, @Part file: MultipartBody.Part): UserResponse

    /**
     * Same path as getMe and updateMe, but uses DELETE. It returns only a SimpleOkResponse, not a
     * user.
     */
    @DELETE("api/app/auth/me")
    suspend fun deleteAccount(@Header("Authorization") token: String): SimpleOkResponse

    // 词库版本
    @GET("api/words/releases/latest")
    suspend fun getLatestRelease(): ReleaseResponse

    // 下载词库
    @Streaming
    @GET("api/words/releases/{version}/download/public")
    suspend fun downloadRelease(@retrofit2.http.Path("version") version: Int): okhttp3.ResponseBody

    // 词查询
    @GET("api/app/words/lookup")
    suspend fun lookupWord(
        @Query("text") text: String,
        @Query("context") context: String? = null
    ): WordLookupResponse

    // 同步上传
    @POST("api/app/sync/upload")
    suspend fun syncUpload(
        @Header("Authorization") token: String,
        @Body body: SyncUploadRequest
    )

    // 内容进度同步
    @GET("api/app/sync/content-capabilities")
    suspend fun contentCapabilities(@Header("Authorization") token: String): ContentCapability

    /**
     * Upload half of content progress sync. downloadContentState reads the same path with GET.
     */
    @POST("api/app/sync/content-state")
    suspend fun uploadContentState(
        @Header("Authorization") token: String,
        @Body body: ContentProgressUpload
    ): ContentSyncResponse

    /**
     * Download half of content progress sync. It needs no since or cursor and returns the whole
     * ContentProgressDownload at once.
     */
    @GET("api/app/sync/content-state")
    suspend fun downloadContentState(@Header("Authorization") token: String): ContentProgressDownload

    // 复习日志上传
    @POST("api/app/sync/review-log")
    suspend fun syncReviewLog(
        @Header("Authorization") token: String,
        @Body body: ReviewLogUploadRequest
    )

    // 诊断上传
    @POST("api/app/diagnostics")
    suspend fun uploadDiagnostics(@Body body: DiagnosticsUploadRequest): DiagnosticsResponse

    // 功能建议
    @GET("api/app/suggestions")
    suspend fun listSuggestions(
        @Header("Authorization") token: String?,  // 可选
        @Query("limit") limit: Int = 100
    ): SuggestionListResponse

    /**
     * Unlike listSuggestions, the token here is non-null. Retrofit leaves out a header whose value
     * is null, which is why only the list call can be made signed out.
     */
    @POST("api/app/suggestions")
    suspend fun createSuggestion(
        @Header("Authorization") token: String,
        @Body body: CreateSuggestionRequest
    ): SuggestionResponse

    /**
     * Retrofit URL-encodes the id before putting it in the path.
     */
    @POST("api/app/suggestions/{id}/vote")
    suspend fun voteSuggestion(
        @Header("Authorization") token: String,
        @retrofit2.http.Path("id") id: String
    ): VoteResponse

    // 数据同步下载
    @GET("api/app/sync/download")
    suspend fun syncDownload(@Header("Authorization") token: String): SyncDownloadResponse

    // 清单/分组 增量同步
    @POST("api/app/sync/word-lists")
    suspend fun syncWordListsUpload(
        @Header("Authorization") token: String,
        @Body body: WordListSyncRequest
    ): WordListSyncUploadResponse

    /**
     * Retrofit drops a query parameter whose value is null. Passing null for both since and cursor
     * sends a bare GET, and passing the cursor from the previous response fetches the next page.
     */
    @GET("api/app/sync/word-lists")
    suspend fun syncWordListsDownload(
        @Header("Authorization") token: String,
        @Query("since") since: String? = null,
        @Query("cursor") cursor: Long? = null    // 游标分页
    ): WordListSyncDownloadResponse

    // 干预同步
    @POST("api/app/sync/interventions")
    suspend fun syncInterventionsUpload(
        @Header("Authorization") token: String,
        @Body body: InterventionSyncRequest
    ): SimpleOkResponse

    /**
     * Pages the same way as syncWordListsDownload, with optional since and cursor queries that are
     * omitted when null.
     */
    @GET("api/app/sync/interventions")
    suspend fun syncInterventionsDownload(
        @Header("Authorization") token: String,
        @Query("since") since: String? = null,
        @Query("cursor") cursor: Long? = null   // 游标分页
    ): InterventionSyncResponse

    // 暴露同步
    @POST("api/app/sync/exposures")
    suspend fun syncExposures(
        @Header("Authorization") token: String,
        @Body body: ExposureSyncRequest
    ): ExposureSyncResponse

    // 实验分组读取（token 可为空）
    @GET("api/app/experiments")
    suspend fun getExperiments(
        @Header("Authorization") token: String?
    ): ExperimentsResponse

    // 群组目标
    @POST("api/app/groups/{groupId}/goal")
    suspend fun setGroupGoal(
        @Header("Authorization") token: String,
        @retrofit2.http.Path("groupId") groupId: String,
        @Body body: GroupGoalRequest
    ): GroupGoalResponse

    /**
     * Same path as setGroupGoal. GET reads the goal and POST writes it, and both return
     * GroupGoalResponse.
     */
    @GET("api/app/groups/{groupId}/goal")
    suspend fun getGroupGoal(
        @Header("Authorization") token: String,
        @retrofit2.http.Path("groupId") groupId: String
    ): GroupGoalResponse

    // 设备管理
    @GET("api/app/auth/devices")
    suspend fun getDevices(@Header("Authorization") token: String): DeviceListResponse

    /**
     * The deviceId goes into the URL path. The ids come from getDevices.
     */
    @DELETE("api/app/auth/devices/{deviceId}")
    suspend fun revokeDevice(
        @Header("Authorization") token: String,
        @retrofit2.http.Path("deviceId") deviceId: String
    ): SimpleOkResponse

    // Apple 交易 JWS 上报
    @POST("api/app/billing/apple/transactions")
    suspend fun reportAppleTransaction(
        @Header("Authorization") token: String,
        @Body body: AppleTransactionReportRequest
    ): AppleTransactionReportResponse

    // Google Play 购买验证
    @POST("api/app/billing/google-play/verify")
    suspend fun verifyGooglePlayPurchase(
        @Header("Authorization") token: String,
        @Body body: GooglePlayVerifyRequest
    ): GooglePlayVerifyResponse

    // 社交：排行榜、公开资料、广场
    @GET("api/app/social/leaderboard")
    suspend fun getLeaderboard(
        @Header("Authorization") token: String,
        @Query("period") period: String
    ): LeaderboardResponse

    /**
     * Path values are URL-encoded, so a userId with reserved characters stays inside one path
     * segment.
     */
    @GET("api/app/social/profiles/{userId}")
    suspend fun getPublicProfile(
        @Header("Authorization") token: String,
        @retrofit2.http.Path("userId") userId: String
    ): PublicProfileResponse

    /**
     * Returns a bare JSON array rather than a wrapper object. If the limit is not given, it
     * defaults to 30.
     */
    @GET("api/app/social/plaza/posts")
    suspend fun getPlazaPosts(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int = 30
    ): List<PlazaPostResponse>

    // 反馈提交
    @POST("api/app/feedback")
    suspend fun submitFeedback(
        @Body body: AppFeedbackRequest
    ): SimpleOkResponse

    // 内容举报/屏蔽用户
    @POST("api/app/social/report")
    suspend fun reportSocialContent(
        @Header("Authorization") token: String,
        @Body body: SocialReportRequest
    ): SimpleOkResponse

    /**
     * Sends its target in the body instead of the path, the same way reportSocialContent does.
     */
    @POST("api/app/social/block")
    suspend fun blockSocialUser(
        @Header("Authorization") token: String,
        @Body body: SocialBlockRequest
    ): SimpleOkResponse

    // 挑战
    @GET("api/app/challenges/mine")
    suspend fun getMyChallenges(@Header("Authorization") token: String): List<ChallengeResponse>

    /**
     * Returns the created ChallengeResponse. Its id can then be used with acceptChallenge and
     * submitChallengeScore.
     */
    @POST("api/app/challenges")
    suspend fun createChallenge(
        @Header("Authorization") token: String,
        @Body body: CreateChallengeRequest
    ): ChallengeResponse

    /**
     * Uses the imported Path annotation, which is the same annotation as the fully qualified
     * retrofit2.http.Path used elsewhere.
     */
    @POST("api/app/challenges/{challengeId}/accept")
    suspend fun acceptChallenge(
        @Header("Authorization") token: String,
        @Path("challengeId") challengeId: String
    ): ChallengeResponse

    /**
     * Takes the challenge id in the path and the score in the body. It returns the updated
     * challenge.
     */
    @POST("api/app/challenges/{challengeId}/submit")
    suspend fun submitChallengeScore(
        @Header("Authorization") token: String,
        @Path("challengeId") challengeId: String,
        @Body body: SubmitChallengeScoreRequest
    ): ChallengeResponse

    // 群组
    @GET("api/app/groups/public")
    suspend fun getPublicGroups(@Header("Authorization") token: String): List<GroupResponse>

    /**
     * Takes the same token as getPublicGroups and also returns a bare list.
     */
    @GET("api/app/groups/mine")
    suspend fun getMyGroups(@Header("Authorization") token: String): List<GroupResponse>

    /**
     * Returns the new group directly, so the caller can use it without calling getMyGroups again.
     */
    @POST("api/app/groups")
    suspend fun createGroup(
        @Header("Authorization") token: String,
        @Body body: CreateGroupRequest
    ): GroupResponse

    /**
     * The group to join is named in the request body, not in the path, unlike the other group
     * calls.
     */
    @POST("api/app/groups/join")
    suspend fun joinGroup(
        @Header("Authorization") token: String,
        @Body body: JoinGroupRequest
    ): GroupResponse

    // 群成员
    @GET("api/app/groups/{groupId}/members")
    suspend fun getGroupMembers(
        @Header("Authorization") token: String,
        @Path("groupId") groupId: String
    ): List<GroupMemberResponse>
}
