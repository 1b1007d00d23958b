/*
 * Holds an announcement's id, its text and optional start and end date strings.
 */
package com.galbevel.ekran

data class Announcement(
    val id: String,
    val text: String,
    val startDate: String?,
    val endDate: String?,
)
