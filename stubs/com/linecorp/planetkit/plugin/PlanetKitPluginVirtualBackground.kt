// Stand-in for the video-call SDK's virtual-background plug-in interface (the SDK is not served here).
package com.linecorp.planetkit.plugin

import android.graphics.Bitmap

interface PlanetKitPluginVirtualBackground {
    val version: String
    val currentVirtualBackgroundType: VirtualBackgroundType

    fun setVirtualBackgroundWithBlur(radius: Int)
    fun setVirtualBackgroundWithImage(inputImage: Bitmap)
    fun clearVirtualBackground()

    enum class VirtualBackgroundType { NONE, BLUR, IMAGE }
}
