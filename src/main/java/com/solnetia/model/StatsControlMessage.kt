/*
 * Stats control message, serialized under the name "stats"; only battery is required when
 * decoding, and every other field falls back to null when missing.
 */
package com.solnetia.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("stats")
data class StatsControlMessage(
    val rtt_ms: Double? = null,
    val loss: Double? = null,
    val battery: Int,
    val thermal: String? = null,
    val audio_db_left: Double? = null,
    val audio_db_right: Double? = null
) : ControlMessage
