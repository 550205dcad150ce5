/*
 * Checks the app login, then the shadow link, and maps the first failing step to a load state.
 */
package com.pelrefen.japanese.data.exam

import com.pelrefen.japanese.AppContainer

/**
 * Default linker: requires the app's login session, then links it via [ShadowAuthRepository].
 * Returns null when linked, otherwise the state to show.
 */
object DefaultExamLinker : ExamLinker {
    override suspend fun ensure(): ExamLoadState? {
        val app = AppContainer.instance
        if (!app.authService.isLoggedIn)
            return ExamLoadState.NeedsLogin
        // A logged-in session with a null or empty token counts as stale, not missing.
        if (app.authService.accessToken.isNullOrEmpty())
            return ExamLoadState.StaleLogin
        if (ShadowAuthRepository.ensureLinked()) return null
        // Reached only when ensureLinked returns false; any state other than the two mapped ones
        // yields a generic failure.
        return when (val s = ShadowAuthRepository.state.value) {
            is ShadowAuthRepository.LinkState.NeedsAppLogin -> ExamLoadState.NeedsLogin
            is ShadowAuthRepository.LinkState.Failed -> ExamLoadState.Failed(s.message)
            else -> ExamLoadState.Failed("登录服务暂时不可用")
        }
    }
}
