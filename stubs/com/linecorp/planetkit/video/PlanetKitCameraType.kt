// Stand-in for the video-call SDK's camera type.
package com.linecorp.planetkit.video

enum class PlanetKitCameraType { FRONT, BACK }
