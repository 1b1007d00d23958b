package com.galbevel.ekran

import com.google.gson.annotations.SerializedName

/** Panel acknowledge body'si: {"alertId": ...}. */
data class EmergencyAckRequest(@SerializedName("alertId") val alertId: String)
