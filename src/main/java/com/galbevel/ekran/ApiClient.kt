/*
 * Exposes one shared ApiService, built by Retrofit against Constants.SERVER_URL with Gson JSON
 * conversion.
 */
package com.galbevel.ekran

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Built on first access only; Kotlin's lazy is synchronized by default, so concurrent first
     * callers share one instance.
     */
    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(Constants.SERVER_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
