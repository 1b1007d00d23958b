package com.galbevel.ekran

/**
 * Any failure during collection yields null instead of throwing.
 */
private fun collectDeviceInfo(activity: MainActivity): DeviceInfo? =
runCatching { activity.withCycleFiles(DeviceInfoCollector.collect(activity.applicationContext)) }.getOrNull()
