package com.galbevel.ekran

/** Panelin "maintenance:N" komutu; ana thread'de çağrılır. */
internal fun showMaintenance(minutes: Int, activity: MainActivity) {
    activity.maintenanceToggle(minutes)
}
