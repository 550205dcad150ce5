/*
 * Keeps the app's signed-in backend identity. Session fields live in an encrypted key-value store
 * and are mirrored into a StateFlow of AppUser that the UI observes. Password login, registration
 * and code login each build a request body that carries device details, persist the result through
 * saveSession, publish the user, and then try to upload a locally saved avatar if the server has
 * none. A separate ownership store records which user first claimed the local data, and sync
 * tokens are handed out only while that owner matches the stored user. Logout, device revocation
 * and account deletion clear the secure store and null the current user.
 */
package com.pelrefen.japanese.service

import com.pelrefen.japanese.data.api.ApiService
import com.pelrefen.japanese.data.api.UpdateProfileRequest
import com.pelrefen.japanese.data.api.UserResponse
import com.pelrefen.japanese.data.api.apiFailure
import com.pelrefen.japanese.data.exam.ShadowAuthRepository
import com.pelrefen.japanese.platform.KeyValueStore
import com.pelrefen.japanese.platform.PickedImage
import com.pelrefen.japanese.platform.PlatformContext
import com.pelrefen.japanese.platform.decodeImageBitmap
import com.pelrefen.japanese.platform.encodeToJpeg
import com.pelrefen.japanese.platform.scaledToFit
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 管理后端身份与同步 token。
 */
class AuthService(
    private val context: PlatformContext,
    private val apiService: ApiService,
) {

    /**
     * Serialises saveSession, ownedSyncToken, logout and applyRemoteUser, so reading the token and
     * the user id together does not interleave with a session write or clear done by these
     * methods.
     */
    private val sessionLock = Any()
    /**
     * Holds the token and the cached user fields app_user_id, user_email, user_display_name,
     * user_avatar_url and user_is_pro; restoreSession rebuilds the user from them at start-up.
     */
    private val securePrefs: KeyValueStore = context.securePrefs("secure_prefs")
    /**
     * Its only key, migrated_to_user_id, is written once by claimLocalData; logout and
     * deleteAccount clear other stores and leave it in place.
     */
    private val ownershipPrefs: KeyValueStore = context.prefs("local_data_ownership")

    /**
     * Null means signed out; each auth path publishes a user only after saveSession has stored it.
     */
    private val _currentUser = MutableStateFlow<AppUser?>(null)
    val currentUser: StateFlow<AppUser?> = _currentUser.asStateFlow()

    /** 设备被撤销登录后是否显示提示弹窗。 */
    private val _showDeviceRevokedAlert = MutableStateFlow(false)
    val showDeviceRevokedAlert: StateFlow<Boolean> = _showDeviceRevokedAlert.asStateFlow()

    /**
     * The display name kept here is outside securePrefs, so logout leaves it, and localDisplayName
     * falls back to it.
     */
    private val profilePrefs: KeyValueStore = context.prefs("profile")
    /**
     * The device id lives in its own store, so it survives logout, which clears only securePrefs.
     */
    private val devicePrefs: KeyValueStore = context.prefs("device_identity")

    val isLoggedIn: Boolean get() = _currentUser.value != null
    /**
     * Read from storage on every access, so a clear by logout or revocation shows up at once.
     */
    val accessToken: String? get() = securePrefs.getString("api_access_token", null)
    val currentUserId: String? get() = _currentUser.value?.id
    val deviceIdentifier: String get() = deviceId
    /**
     * A blank or missing server name falls back to the locally saved name, then to the default
     * label.
     */
    val displayName: String get() = _currentUser.value?.displayName?.takeIf { it.isNotBlank() } ?: localDisplayName()
    val localDataOwnerId: String? get() = ownershipPrefs.getString("migrated_to_user_id", null)
    /**
     * Example: with no owner the result is true; with owner "u1" it is true while signed in as
     * "u1", false as "u2", and false when signed out.
     */
    val localDataSyncAllowed: Boolean
        get() = currentUserId?.let { localDataOwnerId.isNullOrBlank() || localDataOwnerId == it } ?: false

    /**
     * Runs before any caller can read currentUser, so a stored session is visible on the first
     * collection.
     */
    init {
        restoreSession()
    }

    /** 仅当本地数据尚无归属或归属当前登录用户时，返回可用于同步的 token。 */
    fun ownedSyncToken(): String? = synchronized(sessionLock) {
        // Checks the stored app_user_id rather than _currentUser, so the ownership test matches
        // the user saved with the token.
        val userId = securePrefs.getString("app_user_id", null) ?: return null
        val token = securePrefs.getString("api_access_token", null) ?: return null
        val owner = localDataOwnerId
        // Applies the same rule as localDataSyncAllowed, e.g. owner "u1" with stored user "u2"
        // gives null even though a token exists.
        if (owner.isNullOrBlank() || owner == userId) token else null
    }

    /**
     * Locks on the ownership store, not sessionLock; the check-then-write lets only the first
     * claimant set the owner, and later users leave it unchanged.
     */
    private fun claimLocalData(userId: String) = synchronized(ownershipPrefs) {
        if (localDataOwnerId.isNullOrBlank()) {
            ownershipPrefs.edit().putString("migrated_to_user_id", userId).apply()
        }
    }
    /**
     * The first read stores a random UUID and later reads return it; a blank stored value is
     * replaced with a new one.
     */
    private val deviceId: String
        get() {
            val existing = devicePrefs.getString("device_id", null)
            if (!existing.isNullOrBlank()) return existing
            return UUID.randomUUID().toString().also { devicePrefs.edit().putString("device_id", it).apply() }
        }
    private val deviceName get() = context.deviceName

    /**
     * Writes only when no owner is stored, so the first user id bound keeps content progress
     * ownership.
     */
    private fun bindContentOwner(userId: String) {
        val settings = context.prefs("settings")
        if (settings.getString("content_progress_owner", null) == null) {
            settings.edit().putString("content_progress_owner", userId).apply()
        }
    }

    /**
     * Token, user id and email must all be present to restore; display name and avatar URL may be
     * null, and isPro defaults to false.
     */
    private fun restoreSession() {
        val token = securePrefs.getString("api_access_token", null)
        val userId = securePrefs.getString("app_user_id", null)
        val email = securePrefs.getString("user_email", null)
        val displayName = securePrefs.getString("user_display_name", null)
        val avatarUrl = securePrefs.getString("user_avatar_url", null)
        val isPro = securePrefs.getBoolean("user_is_pro", false)
        if (token != null && userId != null && email != null) {
            // Repeating these claims on every start changes nothing once an owner exists, because
            // both write only when empty.
            claimLocalData(userId)
            bindContentOwner(userId)
            _currentUser.value = AppUser(userId, email, displayName, avatarUrl, isPro)
        }
    }

    /**
     * Any exception from the request or from saving becomes Result.failure; the avatar step cannot
     * fail the login because it falls back to the returned user.
     */
    suspend fun login(email: String, password: String): Result<AppUser> {
        return try {
            val auth = apiService.login(
                authBody("email" to email, "password" to password)
            )
            val user = auth.user.toAppUser()
            // Persisting before publishing means an observer reacting to currentUser finds the
            // token already stored.
            saveSession(auth.getAccessToken(), user)
            _currentUser.value = user
            Result.success(uploadSavedAvatarIfNeeded(auth.getAccessToken(), user))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun register(email: String, password: String, displayName: String): Result<AppUser> {
        return try {
            val auth = apiService.register(
                authBody(
                    "email" to email,
                    "password" to password,
                    "display_name" to displayName,
                )
            )
            val user = auth.user.toAppUser()
            saveSession(auth.getAccessToken(), user)
            _currentUser.value = user
            Result.success(uploadSavedAvatarIfNeeded(auth.getAccessToken(), user))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 验证码发送渠道；wire 为提交给后端的取值。 */
    enum class CodeChannel(val wire: String) { SMS("sms"), EMAIL("email") }

    /**
     * Sent carries the server's expiry, resend interval and masked target for display; Failed
     * carries the server reason code and a user-facing message.
     */
    sealed interface CodeSendOutcome {
        data class Sent(val expiresIn: Int, val resendInterval: Int, val maskedTarget: String) : CodeSendOutcome
        data class Failed(val reason: String?, val message: String) : CodeSendOutcome
    }

    /** 验证码登录失败；reason 为服务端返回的失败原因。 */
    class CodeLoginException(val reason: String?, message: String) : Exception(message)

    /** 发送登录验证码；失败时附带面向用户的提示文案。 */
    suspend fun sendLoginCode(channel: CodeChannel, target: String): CodeSendOutcome {
        return try {
            val result = apiService.sendLoginCode(
                mapOf("channel" to channel.wire, "target" to target.trim(), "scene" to "login")
            )
            CodeSendOutcome.Sent(result.expiresIn, result.resendInterval, result.maskedTarget)
        } catch (e: Exception) {
            // apiFailure yields the reason and message; messageForSendFailure maps known reasons
            // and otherwise uses the server text.
            val failure = apiFailure(e)
            CodeSendOutcome.Failed(
                reason = failure.reason,
                message = messageForSendFailure(failure.reason, failure.message),
            )
        }
    }

    /**
     * 验证码登录；displayName 非空时随登录请求一并提交。
     */
    suspend fun loginWithCode(
        channel: CodeChannel,
        target: String,
        code: String,
        displayName: String? = null,
    ): Result<AppUser> {
        // Target and code are trimmed, and display_name is added only when given, on top of the
        // same device fields that password login sends.
        return try {
            val response = apiService.loginWithCode(
                authBody("channel" to channel.wire, "target" to target.trim(), "code" to code.trim()) +
                    (displayName?.let { mapOf("display_name" to it) } ?: emptyMap())
            )
            val user = response.user.toAppUser()
            saveSession(response.getAccessToken(), user)
            _currentUser.value = user
            Result.success(uploadSavedAvatarIfNeeded(response.getAccessToken(), user))
        } catch (e: Exception) {
            // Wrapping the failure in CodeLoginException lets callers branch on reason, e.g.
            // "code_expired" yields the expired-code message.
            val failure = apiFailure(e)
            Result.failure(
                CodeLoginException(
                    reason = failure.reason,
                    message = messageForLoginFailure(failure.reason, failure.message),
                )
            )
        }
    }

    /**
     * Clears the whole secure store under sessionLock, then signs out of ShadowAuthRepository
     * outside the lock; the device id, saved display name, avatar file and data owner remain.
     */
    fun logout() {
        synchronized(sessionLock) {
            securePrefs.edit().clear().apply()
            _currentUser.value = null
        }
        ShadowAuthRepository.signOut()
    }

    /**
     * The server deletion must succeed first; only then are the session, saved display name and
     * avatar file removed, so a failed request leaves everything in place.
     */
    suspend fun deleteAccount(): Result<Unit> {
        val token = accessToken ?: return Result.failure(IllegalStateException("请先登录"))
        return try {
            apiService.deleteAccount("Bearer $token")
            securePrefs.edit().clear().apply()
            profilePrefs.edit().remove("display_name").apply()
            avatarFile.takeIf { it.exists() }?.delete()
            _currentUser.value = null
            ShadowAuthRepository.signOut()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 同步执行，避免并发调用时重复处理。 */
    @Synchronized
    fun handleDeviceRevoked() {
        // Locks on the service instance rather than sessionLock; the alert flag stays true until
        // consumeDeviceRevokedAlert resets it.
        securePrefs.edit().clear().apply()
        _currentUser.value = null
        _showDeviceRevokedAlert.value = true
        ShadowAuthRepository.signOut()
    }

    fun consumeDeviceRevokedAlert() {
        _showDeviceRevokedAlert.value = false
    }

    fun applyRemoteUser(response: UserResponse) {
        synchronized(sessionLock) {
            // Responses for any id other than the stored one are ignored, as is everything while
            // signed out, so a late response for another account does not overwrite the session.
            if (response.id != securePrefs.getString("app_user_id", null)) return
            val token = accessToken ?: return
            val user = response.toAppUser()
            saveSession(token, user)
            _currentUser.value = user
        }
    }

    suspend fun updateDisplayName(displayName: String): Result<AppUser> {
        val token = accessToken ?: return Result.failure(IllegalStateException("请先登录"))
        // The name is saved locally before the request, so it stays even if the server call fails;
        // on success the server's user replaces it.
        updateDisplayNameLocally(displayName)
        return try {
            val user = apiService.updateMe("Bearer $token", UpdateProfileRequest(display_name = displayName))
                .toAppUser()
            saveSession(token, user)
            _currentUser.value = user
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun updateDisplayNameLocally(displayName: String) {
        val name = displayName.trim()
        // Blank input after trimming changes nothing; when signed out, copy runs on null, so only
        // the stored names change.
        if (name.isBlank()) return
        profilePrefs.edit().putString("display_name", name).apply()
        _currentUser.value = _currentUser.value?.copy(displayName = name)
        securePrefs.edit().putString("user_display_name", name).apply()
    }

    fun localDisplayName(): String = profilePrefs.getString("display_name", null)?.takeIf { it.isNotBlank() } ?: "学习者"

    suspend fun saveAndUploadAvatar(image: PickedImage): Result<AppUser?> {
        val saved = saveAvatarLocally(image)
        if (saved.isFailure) return Result.failure(saved.exceptionOrNull() ?: IllegalStateException("头像保存失败"))
        val token = accessToken
        // The image is always saved first; without a token or user it stays on disk and the
        // current, possibly null, user is returned, and uploadSavedAvatarIfNeeded can send it
        // after a later login.
        if (token.isNullOrBlank() || _currentUser.value == null) return Result.success(_currentUser.value)
        return uploadLocalAvatar(token)
    }

    /**
     * A zero-length file counts as absent, so an empty write is not treated as a saved avatar.
     */
    fun localAvatarPath(): String? = avatarFile.takeIf { it.exists() && it.length() > 0 }?.absolutePath

    /**
     * Returns 0 when no avatar file exists.
     */
    fun localAvatarLastModified(): Long = if (avatarFile.exists()) avatarFile.lastModified() else 0L

    private fun saveSession(token: String, user: AppUser) {
        synchronized(sessionLock) {
            // 匿名数据在首次登录/切换账户时只能被当前登录用户认领一次，不能跨账户改写旧归属。
            claimLocalData(user.id)
            // currentUserId still holds the previous user here, because _currentUser is set after
            // saveSession returns; bindContentOwner ignores it anyway once an owner exists.
            bindContentOwner(currentUserId ?: user.id)
            user.displayName?.takeIf { it.isNotBlank() }?.let {
                profilePrefs.edit().putString("display_name", it).apply()
            }
            securePrefs.edit()
                .putString("api_access_token", token)
                .putString("app_user_id", user.id)
                .putString("user_email", user.email)
                .putString("user_display_name", user.displayName)
                .putString("user_avatar_url", user.avatarUrl)
                .putBoolean("user_is_pro", user.isPro)
                .apply()
        }
    }

    /**
     * Decodes the image, scales it with scaledToFit(512), and encodes it as JPEG at quality 70 on
     * the IO dispatcher; a decode or write error becomes Result.failure.
     */
    private suspend fun saveAvatarLocally(image: PickedImage): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val decoded = decodeImageBitmap(image.bytes) ?: error("无法读取图片")
            val jpeg = decoded.scaledToFit(512).encodeToJpeg(70)
            avatarFile.parentFile?.mkdirs()
            avatarFile.writeBytes(jpeg)
            avatarFile.absolutePath
        }
    }

    private suspend fun uploadLocalAvatar(token: String): Result<AppUser> = withContext(Dispatchers.IO) {
        runCatching {
            // Uploads whatever avatar.jpg currently holds, so saveAvatarLocally must have written
            // it first.
            if (!avatarFile.exists()) error("头像文件不存在")
            val body = avatarFile.asRequestBody("image/jpeg".toMediaType())
            // 以 multipart 提交本地已压缩的 JPEG。
            val filePart = MultipartBody.Part.createFormData("file", "avatar.jpg", body)
            // The server response becomes the session user, so its avatar URL replaces the
            // previous one.
            val user = apiService.uploadAvatar("Bearer $token", filePart).toAppUser()
            saveSession(token, user)
            _currentUser.value = user
            user
        }
    }

    /** 服务端尚无头像且本地已保存头像时，自动上传本地头像；上传失败则沿用原用户信息。 */
    private suspend fun uploadSavedAvatarIfNeeded(token: String, user: AppUser): AppUser {
        // Example: a user with a blank avatarUrl plus a non-empty local file triggers an upload; a
        // failed upload returns the original user unchanged.
        if (user.avatarUrl.isNullOrBlank() && localAvatarPath() != null) {
            return uploadLocalAvatar(token).getOrDefault(user)
        }
        return user
    }

    /**
     * Device fields are added after the caller's pairs, so they override any caller key with the
     * same name.
     */
    private fun authBody(vararg values: Pair<String, String>): Map<String, String> = mapOf(*values) + mapOf(
        "device_id" to deviceId,
        "device_name" to deviceName,
        "platform" to context.platformName,
    )

    /**
     * The path is rebuilt from filesDir on each access; save, upload and delete all use this one
     * file name.
     */
    private val avatarFile get() = File(context.filesDir, "avatar.jpg")

    private fun UserResponse.toAppUser() = AppUser(id, email, displayName, avatarUrl, isPro)


    companion object {
        /** 把发送验证码的失败原因映射为提示文案。 */
        fun messageForSendFailure(reason: String?, serverMessage: String?): String = when (reason) {
            "code_ip_limit" -> "当前网络请求过多，请稍后再试"
            "code_too_frequent" -> "发送太频繁，请稍后再试"
            "code_daily_limit" -> "今天的验证码次数已用完，明天再试或换其它方式登录"
            "email_not_configured" -> "邮箱验证码登录暂未开放"
            "email_send_failed" -> "邮件发送失败，请稍后再试或换其它方式登录"
            "sms_not_configured" -> "短信登录暂未开放"
            "sms_send_failed" -> "短信发送失败，请稍后再试或换其它方式登录"
            else -> serverMessage ?: "验证码发送失败，请稍后再试"
        }

        // Unknown reasons fall back to the server message, then to a generic text; both rate-limit
        // reasons and the IP limit produce the same message.
        fun messageForLoginFailure(reason: String?, serverMessage: String?): String = when (reason) {
            "code_invalid" -> "验证码不正确，请检查后重新输入"
            "code_expired" -> "验证码已过期，请重新获取"
            "code_attempts_exceeded" -> "错误次数过多，请重新获取验证码"
            "code_too_frequent", "code_daily_limit" -> "操作过于频繁，请稍后再试"
            "code_ip_limit" -> "操作过于频繁，请稍后再试"
            else -> serverMessage ?: "登录失败，请稍后再试"
        }
    }
}
