package com.galbevel.ekran

object Constants {
    /**
     * Retrofit base URL; the trailing slash lets relative api/ paths resolve beneath it.
     */
    const val SERVER_URL = "https://signage.example/"
}
