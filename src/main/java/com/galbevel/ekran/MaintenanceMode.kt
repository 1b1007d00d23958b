package com.galbevel.ekran

import android.content.SharedPreferences

/**
 * Saha bakım modu: bakım penceresinin bitişini (epoch ms) saklar ve okur.
 */
object MaintenanceMode {
    /** Tek bakım oturumunun üst sınırı (dakika). */
    const val MAX_MINUTES = 120

    /** Varsayılan bakım süresi (dakika). */
    const val DEFAULT_MINUTES = 15

    private const val KEY_UNTIL = "maintenance_until"

    /** [until] epoch-ms hâlâ gelecekte mi ve makul bir üst sınıra bağlı mı. */
    fun isActive(until: Long, nowMillis: Long): Boolean {
        if (until <= nowMillis) return false
        // An end more than 120 minutes ahead counts as inactive, e.g. after the wall clock is set
        // back. A bad stored value therefore cannot block relaunch indefinitely.
        return (until - nowMillis) <= MAX_MINUTES * 60L * 1000L
    }

    /**
     * Başlat: [minutes] (1..[MAX_MINUTES]) sonra biten bakım penceresini yaz.
     * Yazılan bitiş epoch-ms döner.
     */
    fun start(
        prefs: SharedPreferences,
        minutes: Int,
        nowMillis: Long = System.currentTimeMillis(),
    ): Long {
        val bounded = minutes.coerceIn(1, MAX_MINUTES)
        // The multiplication is done in Long. For example, 15 minutes gives now + 900,000.
        val until = nowMillis + bounded * 60L * 1000L
        prefs.edit().putLong(KEY_UNTIL, until).apply()
        return until
    }

    /** Kayıtlı bitiş epoch-ms; 0 = kayıt yok. */
    fun until(prefs: SharedPreferences): Long = prefs.getLong(KEY_UNTIL, 0L)

    /** Kayıtlı bitişe göre bakımın sürüp sürmediği. */
    fun active(prefs: SharedPreferences, nowMillis: Long = System.currentTimeMillis()): Boolean =
        isActive(until(prefs), nowMillis)

    /** Bakım kaydını temizle. */
    fun clear(prefs: SharedPreferences) {
        prefs.edit().remove(KEY_UNTIL).apply()
    }

    /** Girdiden dakika okur; boş/geçersizde [DEFAULT_MINUTES]. Aralığa sıkıştırır. */
    fun minutesFrom(raw: String?): Int {
        val parsed = raw?.trim()?.toIntOrNull() ?: DEFAULT_MINUTES
        // Unlike start, 0 passes here; start later raises it to 1. Null, blank or "abc" yields 15,
        // and 500 yields 120.
        return parsed.coerceIn(0, MAX_MINUTES)
    }
}
