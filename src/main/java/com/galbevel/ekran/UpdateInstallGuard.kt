package com.galbevel.ekran

import android.content.SharedPreferences

/**
 * Güncelleme kurulumunun tekrar tetiklenmesini önleyen ve kurulum izni
 * beklemesini izleyen yardımcı.
 *
 * Üç ayrı alan birlikte kullanılır:
 *  - sürüm+atanma anahtarı: aynı güncelleme yalnız bir kez tetiklenir;
 *  - kurucunun gösterildiği zaman ve sürüm: kurucu gösterildikten sonra
 *    [HOLD_MS] süresi boyunca, sürüm değişmediyse yeniden başlatma ertelenir;
 *  - izin bekleme sürümü ve anahtarı: kurulum izni verildiğinde kuruluma geçilir.
 */
object UpdateInstallGuard {

    const val KEY_TRIGGER = "update_install_triggered_key" // "version|assignedAt"
    private const val KEY_LEGACY_TRIGGER = "update_install_triggered_version"        // eski şema
    private const val KEY_SHOWN_AT = "update_installer_shown_at"
    private const val KEY_SHOWN_VERSION = "update_installer_version"
    private const val KEY_AWAIT_VERSION = "update_await_permission_version"
    private const val KEY_AWAIT_TRIGGER = "update_await_permission_key"

    /**
     * One hour, 3,600,000 ms.
     */
    const val HOLD_MS: Long = 60L * 60L * 1000L

    data class AwaitingPermission(val version: String, val key: String)

    enum class PermissionStep { NORMAL, WAIT, INSTALL }

    /**
     * A null and an empty part give the same key; version "2.1" with no assignedAt gives "2.1|".
     */
    fun triggerKey(version: String?, assignedAt: String?): String =
        "${version ?: ""}|${assignedAt ?: ""}"

    fun alreadyTriggered(prefs: SharedPreferences, key: String): Boolean =
        prefs.getString(KEY_TRIGGER, null) == key

    fun markTriggered(prefs: SharedPreferences, key: String) {
        // Eski, sürüm-tabanlı anahtarı da temizle.
        prefs.edit()
            .putString(KEY_TRIGGER, key)
            .remove(KEY_LEGACY_TRIGGER)
            .apply()
    }

    /**
     * Tetikleme kaydını temizler; böylece aynı güncelleme yeniden tetiklenebilir.
     */
    fun clearTrigger(prefs: SharedPreferences) {
        prefs.edit()
            .remove(KEY_TRIGGER)
            .remove(KEY_LEGACY_TRIGGER)
            .apply()
    }

    fun markInstallerShown(prefs: SharedPreferences, version: String?, now: Long = System.currentTimeMillis()) {
        prefs.edit()
            .putLong(KEY_SHOWN_AT, now)
            .putString(KEY_SHOWN_VERSION, version ?: "")
            .apply()
    }

    fun clearInstallerShown(prefs: SharedPreferences) {
        prefs.edit()
            .remove(KEY_SHOWN_AT)
            .remove(KEY_SHOWN_VERSION)
            .apply()
    }

    fun markAwaitingPermission(prefs: SharedPreferences, version: String?, key: String?) {
        // Without a version there is nothing to resume, so the previous wait record is kept
        // unchanged.
        if (version.isNullOrEmpty()) return
        prefs.edit()
            .putString(KEY_AWAIT_VERSION, version)
            .putString(KEY_AWAIT_TRIGGER, key ?: "")
            .apply()
    }

    fun awaitingPermission(prefs: SharedPreferences): AwaitingPermission? {
        // An empty stored version counts as not waiting, matching markAwaitingPermission, which
        // never stores one.
        val version = prefs.getString(KEY_AWAIT_VERSION, null)?.takeIf { it.isNotEmpty() } ?: return null
        val key = prefs.getString(KEY_AWAIT_TRIGGER, null).orEmpty()
        return AwaitingPermission(version, key)
    }

    fun clearAwaitingPermission(prefs: SharedPreferences) {
        prefs.edit()
            .remove(KEY_AWAIT_VERSION)
            .remove(KEY_AWAIT_TRIGGER)
            .apply()
    }

    fun permissionStep(
        awaitingKey: String?,
        currentKey: String,
        canInstall: Boolean
    ): PermissionStep =
        when {
            // A stored wait for a different trigger key is ignored, so an old permission wait
            // never installs a newer assignment.
            awaitingKey == null || awaitingKey != currentKey -> PermissionStep.NORMAL
            canInstall -> PermissionStep.INSTALL
            else -> PermissionStep.WAIT
        }

    fun holdRelaunch(prefs: SharedPreferences, currentVersion: String, now: Long = System.currentTimeMillis()): Boolean =
        shouldHold(
            prefs.getLong(KEY_SHOWN_AT, 0L),
            prefs.getString(KEY_SHOWN_VERSION, null),
            currentVersion,
            now
        )

    /** Saf mantık: kurucu açık pencerede mi (başlatmayı ertele gerekli mi)? */
    fun shouldHold(shownAt: Long, shownVersion: String?, currentVersion: String, now: Long): Boolean {
        // Zero is the default when the installer was never shown.
        if (shownAt <= 0L) return false
        if (shownVersion.isNullOrEmpty()) return false
        if (shownVersion == currentVersion) return false // gösterilen sürüm zaten çalışıyor → bekleme yok
        val age = now - shownAt
        // Negative age from a clock set backwards does not hold. Example: shown at 1,000, now
        // 3,600,999 gives age 3,599,999, so hold; at 3,601,000 the window has closed.
        return age in 0 until HOLD_MS
    }
}
