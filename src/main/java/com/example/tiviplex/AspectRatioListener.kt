/*
 * Keeps the frame layout held in slot 0 at the video's display aspect ratio whenever the player
 * reports a new video size.
 */
package com.example.tiviplex

import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout

class AspectRatioListener(
    private val frameHolder: Array<AspectRatioFrameLayout?>,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.height > 0) {
            // Pixel shape is included, so 1440x1080 with pixel ratio 1.333 gives about 1.78. A
            // height of zero is skipped, which avoids dividing by zero.
            frameHolder[0]?.setAspectRatio(
                videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height,
            )
        }
    }
}
