/*
 * Passes the APK file, version and trigger key straight to installApk.
 */
package com.galbevel.ekran

import java.io.File

fun MainActivity.installApkStep(apkFile: File, version: String, triggerKey: String) {
    installApk(apkFile, version, triggerKey)
}
