/*
 * Sealed root letting serialization tag and pick each subtype by serial name.
 */
package com.solnetia.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ControlMessage
