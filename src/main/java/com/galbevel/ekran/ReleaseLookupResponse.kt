/*
 * Describes a release with required version, file URL and folder URL; the checksum defaults to
 * null.
 */
package com.galbevel.ekran

data class ReleaseLookupResponse(
    val version: String,
    val url: String,
    val folderUrl: String,
    val checksum: String? = null
)
