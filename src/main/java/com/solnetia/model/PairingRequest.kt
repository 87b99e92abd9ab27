/*
 * Serializable pairing payload; its snake_case property names are used unchanged as the serialized
 * field names, since no SerialName annotation renames them.
 */
package com.solnetia.model

import kotlinx.serialization.Serializable

@Serializable
data class PairingRequest(
    val code_or_token: String,
    val device_id: String,
    val device_name: String,
    val platform: String,
    val fingerprint: String
)
