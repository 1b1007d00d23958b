/*
 * Holds one overlay's settings as an immutable value; id is its only required field, and every
 * other property defaults to null, so readers must treat each as possibly absent.
 */
package com.galbevel.ekran

data class TextOverlay(
    val id: String,
    val type: String? = null,
    val kind: String? = null,
    val x: Float? = null,
    val y: Float? = null,
    val w: Float? = null,
    val h: Float? = null,
    val z: Int? = null,
    val text: String? = null,
    val eventTime: String? = null,
    val eventLocation: String? = null,
    val eventName: String? = null,
    val fontFamily: String? = null,
    val fontSize: Float? = null,
    val color: String? = null,
    val backgroundColor: String? = null,
    val backgroundOpacity: Float? = null,
    val fontWeight: Int? = null,
    val textAlign: String? = null
)
