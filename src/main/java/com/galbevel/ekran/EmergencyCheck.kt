package com.galbevel.ekran

/**
 * Suspending call to checkEmergency with the given token, so callers need a coroutine.
 */
internal suspend fun MainActivity.emergencyCheck(token: String) {
    checkEmergency(token)
}
