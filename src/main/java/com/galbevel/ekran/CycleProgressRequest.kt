/*
 * Progress snapshot built by CycleProgressTracker; received and total are byte counts.
 */
package com.galbevel.ekran

data class CycleProgressRequest(
    val kind: String = "cycle",
    val state: String,
    val ready: Int,
    val items: Int,
    val name: String?,
    val received: Long,
    val total: Long,
)
