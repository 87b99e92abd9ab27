/*
 * Video control message, serialized under the name "video"; w, h and fps are required, and a
 * missing bitrate decodes as null.
 */
package com.solnetia.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("video")
data class VideoControlMessage(
    val w: Int,
    val h: Int,
    val fps: Int,
    val bitrate: Int? = null
) : ControlMessage
