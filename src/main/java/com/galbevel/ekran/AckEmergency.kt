package com.galbevel.ekran

/** Acil alert için ack gönderir; başarılı olursa emergencyAckedId güncellenir. */
suspend fun MainActivity.ackEmergency(token: String, alertId: String) {
    try {
        ApiClient.service.emergencyAck(
            token,
            EmergencyAckRequest(alertId),
        ).close()
        // Set only after the ack call returns; any failure leaves emergencyAckedId unchanged.
        emergencyAckedId = alertId
    } catch (_: Exception) {
        // Ağ hatası — sessiz geç.
    }
}
