/*
 * Holds one snapshot of device, app, display and network details as a Gson-mapped data class,
 * where each SerializedName key matches its property name exactly, so renaming a property in
 * Kotlin leaves the JSON key unchanged.
 */
package com.galbevel.ekran

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a partial snapshot can be built by naming
 * only known fields. Gson omits null fields when serializing unless serializeNulls is enabled.
 * Since all parameters have defaults, Kotlin also generates a no-argument constructor.
 */
data class DeviceInfo(
    @SerializedName("manufacturer") val manufacturer: String? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("os") val os: String? = null,
    @SerializedName("sdk") val sdk: Int? = null,
    @SerializedName("arch") val arch: String? = null,
    @SerializedName("cpu") val cpu: String? = null,
    @SerializedName("cpuCores") val cpuCores: Int? = null,
    @SerializedName("ramTotalMb") val ramTotalMb: Long? = null,
    @SerializedName("ramFreeMb") val ramFreeMb: Long? = null,
    @SerializedName("storageTotalMb") val storageTotalMb: Long? = null,
    @SerializedName("storageFreeMb") val storageFreeMb: Long? = null,
    @SerializedName("appStorageMb") val appStorageMb: Long? = null,
    @SerializedName("appMemoryMb") val appMemoryMb: Long? = null,
    @SerializedName("displayWidth") val displayWidth: Int? = null,
    @SerializedName("displayHeight") val displayHeight: Int? = null,
    @SerializedName("displayHz") val displayHz: Int? = null,
    @SerializedName("webview") val webview: String? = null,
    @SerializedName("localIp") val localIp: String? = null,
    @SerializedName("network") val network: String? = null,
    @SerializedName("deviceUptimeSec") val deviceUptimeSec: Long? = null,
    @SerializedName("appUptimeSec") val appUptimeSec: Long? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("cycleFilesReady") val cycleFilesReady: Int? = null,
    @SerializedName("cycleFilesTotal") val cycleFilesTotal: Int? = null,
)
