/*
 * Same steps as applyLiveRefresh: set the flag, apply the native background, then call
 * android_refresh with the JSON.
 */
package com.galbevel.ekran

internal fun MainActivity.applyLiveRefreshOther(sync: SyncResponse, json: String) {
    authoritativeLiveBackgroundSeen = true
    applyNativeBackground(sync)
    injectToWebView("if(typeof android_refresh==='function')android_refresh(" + json + ")")
}
