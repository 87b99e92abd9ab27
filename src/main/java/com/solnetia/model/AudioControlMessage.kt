package com.solnetia.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Audio setup message (type field "audio").
 */
@Serializable
@SerialName("audio")
data class AudioControlMessage(
    val channels: Int,
    val bitrate: Int? = null,
    val noise_suppression: Boolean? = null,
    val echo_cancellation: Boolean? = null,
) : ControlMessage
