/*
 * Loads the active renderer URL into the web view, if one exists.
 */
package com.galbevel.ekran

fun MainActivity.activateRenderer() {
    val wv = webView ?: return
    wv.loadUrl(activeEtkinlikRendererUrl())
}
