/*
 * Any positive minute count starts maintenance for that many minutes.
 */
package com.galbevel.ekran

internal fun MainActivity.maintenanceToggle(minutes: Int) {
    // For example, 15 starts a 15-minute window, while 0 or -5 ends maintenance with a fixed
    // reason.
    if (minutes > 0) {
        startMaintenance(minutes)
    } else {
        endMaintenance("panelden bitirildi", true)
    }
}
