/*
 * Passes the given index to the service's submit, suspending until it returns.
 */
package com.pelrefen.japanese.ui.home

import com.pelrefen.japanese.service.DailyTrapService

private suspend fun submitDailyTrap(service: DailyTrapService, index: Int) {
    service.submit(index)
}
