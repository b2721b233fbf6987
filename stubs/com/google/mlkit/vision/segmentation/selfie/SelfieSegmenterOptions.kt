// Stand-in for ML Kit's selfie segmenter options (ML Kit is not served here).
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(val detectorMode: Int) {
    class Builder {
        private var detectorMode = STREAM_MODE

        fun setDetectorMode(detectorMode: Int) = apply { this.detectorMode = detectorMode }

        fun build() = SelfieSegmenterOptions(detectorMode)
    }

    companion object {
        const val STREAM_MODE = 1
    }
}
