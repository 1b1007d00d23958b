/*
 * Declares the device's suspend HTTP calls to the panel server, each carrying the device token in
 * the x-device-token header. Calls returning ResponseBody leave the reply unparsed for the caller,
 * while the others are decoded into typed responses by the Gson converter ApiClient installs. With
 * these plain return types, a non-2xx reply or network failure surfaces as a thrown exception
 * rather than a null result.
 */
package com.galbevel.ekran

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @GET("api/device/sync")
    suspend fun sync(
        @Header("x-device-token") token: String,
    ): SyncResponse

    @POST("api/device/heartbeat")
    suspend fun heartbeat(
        @Header("x-device-token") token: String,
        @Body body: HeartbeatRequest,
    ): ResponseBody

    @POST("api/device/download-progress")
    suspend fun downloadProgress(
        @Header("x-device-token") token: String,
        @Body body: DownloadProgressRequest,
    ): ResponseBody

    /**
     * Posts to the same path as downloadProgress; only the body differs, and CycleProgressRequest
     * sets kind to "cycle" by default.
     */
    @POST("api/device/download-progress")
    suspend fun cycleProgress(
        @Header("x-device-token") token: String,
        @Body body: CycleProgressRequest,
    ): ResponseBody

    @GET("api/device/emergency")
    suspend fun emergency(
        @Header("x-device-token") token: String,
    ): ResponseBody

    @POST("api/device/emergency/ack")
    suspend fun emergencyAck(
        @Header("x-device-token") token: String,
        @Body body: EmergencyAckRequest,
    ): ResponseBody

    /**
     * version travels as a URL query parameter, which Retrofit encodes.
     */
    @GET("api/device/release-lookup")
    suspend fun releaseLookup(
        @Header("x-device-token") token: String,
        @Query("version") version: String,
    ): ReleaseLookupResponse

    @GET("api/device/update-check")
    suspend fun updateCheck(
        @Header("x-device-token") token: String,
    ): UpdateCheckResponse

    /**
     * Reuses UpdateCheckResponse, so its reply must share updateCheck's JSON shape.
     */
    @GET("api/device/renderer-check")
    suspend fun rendererCheck(
        @Header("x-device-token") token: String,
    ): UpdateCheckResponse

    @POST("api/device/playback-events")
    suspend fun playbackEvents(
        @Header("x-device-token") token: String,
        @Body body: PlaybackBatch,
    ): PlaybackAck

    @POST("api/device/log")
    suspend fun sendLog(
        @Header("x-device-token") token: String,
        @Body body: LogRequest,
    ): ResponseBody
}
