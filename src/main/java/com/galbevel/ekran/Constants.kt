package com.galbevel.ekran

object Constants {
    /**
     * Retrofit base URL; the trailing slash lets relative api/ paths resolve beneath it. The system
     * property `ekran.server` points it at another panel.
     */
    val SERVER_URL: String = System.getProperty("ekran.server") ?: "https://signage.example/"
}
