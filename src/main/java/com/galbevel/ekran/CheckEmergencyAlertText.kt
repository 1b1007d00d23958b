package com.galbevel.ekran

/** Acil durum yanıtının gövdesini metin olarak döner. */
suspend fun MainActivity.emergencyAlertText(token: String): String =
    ApiClient.service.emergency(token).use { it.string() }
