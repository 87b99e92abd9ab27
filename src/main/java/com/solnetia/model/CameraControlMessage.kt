/*
 * Camera control request, chosen among ControlMessage subtypes by the "camera" serial name.
 */
package com.solnetia.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null, so omitted keys decode without error.
 */
@Serializable
@SerialName("camera")
data class CameraControlMessage(
    val facing: String? = null,
    val lens: String? = null,
    val torch: Boolean? = null,
    val auto_exposure: Boolean? = null,
    val noise_reduction: Boolean? = null,
    val low_light_boost: Boolean? = null,
    val portrait_crop: Boolean? = null,
) : ControlMessage
