/*
 * Hands the token unchanged to captureAndUploadScreenshot.
 */
package com.galbevel.ekran

internal fun MainActivity.captureScreenshotUpload(token: String) {
    captureAndUploadScreenshot(token)
}
