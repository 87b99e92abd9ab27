/*
 * Serializable desktop record with host, IP address, port, fingerprint and version; isReady
 * defaults to true when decoded input omits it.
 */
package com.solnetia.model

import kotlinx.serialization.Serializable

@Serializable
data class DiscoveredDesktop(
    val name: String,
    val hostname: String,
    val ipAddress: String,
    val port: Int,
    val fingerprint: String,
    val version: String,
    val isReady: Boolean = true
)
