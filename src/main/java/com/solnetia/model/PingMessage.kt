/*
 * Ping control message tagged "ping" when serialized, with a sequence number and a timestamp that
 * defaults to null.
 */
package com.solnetia.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("ping") data class PingMessage(val seq: Long, val timestamp: Long? = null) : ControlMessage
