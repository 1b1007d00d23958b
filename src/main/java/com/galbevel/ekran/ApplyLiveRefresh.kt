/*
 * Marks the live background as seen, applies it natively, then passes the JSON to the page's
 * android_refresh if it exists.
 */
package com.galbevel.ekran

internal fun MainActivity.applyLiveRefresh(sync: SyncResponse, json: String) {
    authoritativeLiveBackgroundSeen = true
    applyNativeBackground(sync)
    injectToWebView("if(typeof android_refresh==='function')android_refresh(" + json + ")")
}
