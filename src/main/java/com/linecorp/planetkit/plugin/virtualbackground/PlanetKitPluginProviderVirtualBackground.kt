/*
 * Hands out one shared camera virtual background processor as the plugin, created once when the
 * companion object initializes.
 */
package com.linecorp.planetkit.plugin.virtualbackground

import com.linecorp.planetkit.plugin.PlanetKitPluginVirtualBackground
import com.linecorp.planetkit.plugin.virtualbackground.internal.CameraVirtualBackgroundProcessor

class PlanetKitPluginProviderVirtualBackground {
    companion object {
        private val processor: CameraVirtualBackgroundProcessor = CameraVirtualBackgroundProcessor()

        /**
         * Each call returns that same instance, so all callers share its state.
         */
        fun getPlugin(): PlanetKitPluginVirtualBackground {
            return processor
        }
    }
}
