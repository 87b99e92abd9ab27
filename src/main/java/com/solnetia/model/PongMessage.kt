/*
 * Pong control message tagged "pong", with the same seq and optional timestamp fields as a ping.
 */
package com.solnetia.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("pong") data class PongMessage(val seq: Long, val timestamp: Long? = null) : ControlMessage
