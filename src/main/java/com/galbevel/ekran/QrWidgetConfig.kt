/*
 * Optional placement, scale, visibility, z-order, text, QR data URL and extra params for a QR
 * widget, all defaulting to null.
 */
package com.galbevel.ekran

data class QrWidgetConfig(
  val left: Float? = null,
  val top: Float? = null,
  val scaleX: Float? = null,
  val scaleY: Float? = null,
  val visible: Boolean? = null,
  val z: Int? = null,
  val text: String? = null,
  val qrDataUrl: String? = null,
  val params: Map<String, Any>? = null,
)
