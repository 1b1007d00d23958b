/*
 * Key-value persistence contract: reads return a string or null, and writes accept any value.
 */
package com.galbevel.ekran

interface PlaybackStore {
    fun read(key: String): String?
    fun write(key: String, value: Any)
}
