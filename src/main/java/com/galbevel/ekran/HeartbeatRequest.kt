/*
 * Describes the JSON body of a heartbeat report; @SerializedName pins each key, so renaming a
 * property leaves the wire format unchanged.
 */
package com.galbevel.ekran

import com.google.gson.annotations.SerializedName

/**
 * All fields except platform are nullable and default to null, so a caller fills only what it has;
 * platform defaults to android.
 */
data class HeartbeatRequest(
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("playingVersion") val playingVersion: Int? = null,
    @SerializedName("downloadingVersion") val downloadingVersion: Int? = null,
    @SerializedName("appVersion") val appVersion: String? = null,
    @SerializedName("rendererVersion") val rendererVersion: String? = null,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("cacheDegraded") val cacheDegraded: Boolean? = null,
    @SerializedName("updateStatus") val updateStatus: String? = null,
    @SerializedName("rendererUpdateStatus") val rendererUpdateStatus: String? = null,
    @SerializedName("deviceInfo") val deviceInfo: DeviceInfo? = null,
    @SerializedName("player") val player: PlayerStatus? = null,
    @SerializedName("maintenanceUntil") val maintenanceUntil: Long? = null
)
