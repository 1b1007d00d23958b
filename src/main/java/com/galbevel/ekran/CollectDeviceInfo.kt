/*
 * Gathers device info with cycle files added, returning null if either step throws.
 */
package com.galbevel.ekran

internal fun collectDeviceInfo(activity: MainActivity): DeviceInfo? =
runCatching { activity.withCycleFiles(DeviceInfoCollector.collect(activity.applicationContext)) }.getOrNull()
