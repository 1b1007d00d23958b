package com.galbevel.ekran

/**
 * Suspending call to checkEmergency with the token, like emergencyCheck.
 */
internal suspend fun MainActivity.emergencyCheckSecond(token: String) {
    checkEmergency(token)
}
