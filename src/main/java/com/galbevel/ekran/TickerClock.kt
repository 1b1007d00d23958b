/*
 * Writes the formatted current time into each listed TextView every ten seconds until the
 * coroutine is cancelled.
 */
package com.galbevel.ekran

import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.tickTickerClock(
    activity: MainActivity,
    fmt: SimpleDateFormat,
    ids: List<Int>
) {
    while (isActive) {
        val t = fmt.format(Date())
        // Views are updated on the UI thread; ids with no view are skipped.
        activity.runOnUiThread { ids.forEach { id -> activity.findViewById<TextView?>(id)?.text = t } }
        delay(10_000L)
    }
}
