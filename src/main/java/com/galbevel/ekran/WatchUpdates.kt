/*
 * Polls the stored install-permission wait until it resolves. On each pass it asks
 * UpdateInstallGuard which step applies, from the awaited key, the activity's current update key
 * and whether installs may be requested. It then installs the cached APK, clears the wait, or
 * sleeps three seconds.
 */
package com.galbevel.ekran

import java.io.File
import kotlinx.coroutines.delay

/**
 * Kurulum izni bekleniyorsa birkaç saniyede bir bakar: izin verildiyse bekleyen APK kurulur,
 * bekleme daha yeni bir atamayla geçersiz kaldıysa silinir.
 */
internal suspend fun watchUpdates(activity: MainActivity, token: String) {
    while (true) {
        // Returns as soon as no wait is stored, which also ends the loop if the record disappears
        // during a delay.
        val awaiting = UpdateInstallGuard.awaitingPermission(activity.prefs) ?: return
        val canInstall = activity.packageManager.canRequestPackageInstalls()
        when (UpdateInstallGuard.permissionStep(awaiting.key, activity.updateKey, canInstall)) {
            UpdateInstallGuard.PermissionStep.INSTALL -> {
                DeviceLogger.log("GÜNCELLEME: kurulum izni verildi (${awaiting.version})")
                activity.installApk(File(activity.cacheDir, "update-${awaiting.version}.apk"), awaiting.version, awaiting.key)
                return
            }
            UpdateInstallGuard.PermissionStep.NORMAL -> {
                UpdateInstallGuard.clearAwaitingPermission(activity.prefs)
                return
            }
            UpdateInstallGuard.PermissionStep.WAIT -> delay(3_000)
        }
    }
}
