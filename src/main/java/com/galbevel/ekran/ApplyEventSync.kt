/*
 * Applies a sync to the native background, then sends its JSON to the page.
 */
package com.galbevel.ekran

import kotlin.jvm.internal.Ref

internal fun applyEventSync(activity: MainActivity, sync: SyncResponse, firstRun: Ref.BooleanRef, dateChanged: Boolean, json: String) {
activity.authoritativeLiveBackgroundSeen = true
activity.applyNativeBackground(sync)
// First run or a date change calls init once; later syncs call refresh.
if (firstRun.element || dateChanged) {
firstRun.element = false
activity.injectToWebView("if(typeof android_init==='function')android_init($json)")
} else {
activity.injectToWebView("if(typeof android_refresh==='function')android_refresh($json)")
}
}
