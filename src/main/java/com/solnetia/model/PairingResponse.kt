/*
 * Serializable result of a pairing attempt, holding a success flag and a message.
 */
package com.solnetia.model

import kotlinx.serialization.Serializable

@Serializable
data class PairingResponse(val success: Boolean, val message: String)
