/*
 * Holds one string constant equal to the processor's log tag.
 */
package com.linecorp.planetkit.plugin.virtualbackground.internal

object ConstantsTag {
    const val CameraVirtualBackgroundProcessor = "CameraVirtualBackgroundProcessor"
}
