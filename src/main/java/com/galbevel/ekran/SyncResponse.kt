/*
 * Holds one parsed sync reply: the content version, what to play, events, announcements, layout,
 * background, widget, template and ticker settings, plus rates, marine and flight data.
 */
package com.galbevel.ekran

import com.google.gson.annotations.SerializedName

data class SyncResponse(
    val type: String,
    @SerializedName("content_version") val contentVersion: Int,
    @SerializedName("video_fit_mode") val videoFitMode: String? = null,
    val content: SyncContent?,
    val playlist: List<SyncContent>? = null,
    @SerializedName("cycle_media") val cycleMedia: List<SyncContent>? = null,
    val events: List<EventItem>?,
    val announcements: List<Announcement>?,
    val orientation: String?,
    val enabledBlocks: List<String>?,
    val backgroundUrl: String?,
    val backgroundChecksum: String? = null,
    val androidBackgroundUrl: String? = null,
    val androidBackgroundChecksum: String? = null,
    val backgroundPosterUrl: String? = null,
    val backgroundPosterChecksum: String? = null,
    val backgroundType: String? = null,
    val backgroundColor: String? = null,
    val backgroundColors: List<String>? = null,
    val backgroundAngle: Double? = null,
    val backgroundAudioEnabled: Boolean = false,
    val widgetConfig: WidgetConfig?,
    val installLocation: InstallLocation? = null,
    val template: TemplateConfig?,
    val design: DesignInfo? = null,
    val textOverlays: List<TextOverlay>? = null,
    val bleed: Boolean = false,
    val ticker: TickerConfig? = null,
    val rates: RatesInfo? = null,
    val marine: MarineInfo? = null,
    val flights: FlightsInfo? = null,
    val bgAudioPlaylist: List<BgAudioTrack>? = null,
    val hotelName: String? = null
)
