package com.galbevel.ekran

/**
 * Uygulamanin o an gorunur olup olmadigini ve ne zamandan beri gizli oldugunu tutar.
 */
object AppVisibility {
    @Volatile var visible: Boolean = false
        private set
    /**
     * Stays 0 while visible; hidden() stores the time the caller passes in.
     */
    @Volatile var hiddenSince: Long = 0
        private set

    fun shown() {
        visible = true
        hiddenSince = 0
    }

    fun hidden(now: Long) {
        visible = false
        hiddenSince = now
    }
}
