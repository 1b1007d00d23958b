package com.galbevel.ekran

import android.graphics.Bitmap

/** Alınan ekran görüntüsünü sunucuya yükler. */
suspend fun MainActivity.captureAndUploadScreenshot(bitmap: Bitmap, token: String) {
    // No catch here, so anything uploadScreenshot throws reaches the caller.
    uploadScreenshot(bitmap, token)
}
