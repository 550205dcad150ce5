/*
 * Builds an IssueEnv snapshot from PlatformContext fields and the last failure recorded by
 * ShadowApiClient; app version is formatted as name(code), and network is always null.
 */
package com.pelrefen.japanese.data.report

import com.pelrefen.japanese.data.listen.ShadowApiClient
import com.pelrefen.japanese.platform.PlatformContext

object IssueEnvCollector {
    fun collect(context: PlatformContext, pagePath: String): IssueEnv = IssueEnv(
        pagePath = pagePath,
        appVersion = "${context.appVersionName}(${context.appVersionCode})",
        sdkVersion = context.osDescription,
        device = context.deviceName,
        network = null,
        lastError = ShadowApiClient.lastFailure,
    )
}
