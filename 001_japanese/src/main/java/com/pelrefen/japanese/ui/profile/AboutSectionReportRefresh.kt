/*
 * Refreshes the report unread badge, but only while reporting is switched on.
 */
package com.pelrefen.japanese.ui.profile

import com.pelrefen.japanese.data.report.ReportUnreadBadge

internal suspend fun refreshReportBadgeIfOn(reportOn: Boolean) {
    if (reportOn) ReportUnreadBadge.refresh()
}
