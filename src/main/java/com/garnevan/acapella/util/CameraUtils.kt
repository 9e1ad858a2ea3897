package com.garnevan.acapella.util

import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.video.Quality
import androidx.camera.video.VideoRecordEvent

/*
 * Camera helpers for CaptureVideoActivity. Each first argument stands where a receiver would and
 * the second is the quality to measure; the activity passes the same quality for both.
 */

// Landscape width and height of a quality's frame: SD is 4:3, HD, FHD and UHD are 16:9.
private fun landscapeRatio(quality: Quality): Pair<Int, Int> =
    if (quality == Quality.SD) Pair(4, 3) else Pair(16, 9)

/** Width / height of the quality's frame held upright, e.g. 0.75 for SD, 0.5625 for HD. */
fun aspectRatioValue(receiver: Quality, quality: Quality): Float {
    val (width, height) = landscapeRatio(quality)
    return height.toFloat() / width
}

/** A ConstraintLayout dimension ratio "w:h", turned upright in portrait: SD gives "3:4" or "4:3". */
fun portraitRatio(receiver: Quality, quality: Quality, portraitMode: Boolean): String {
    val (width, height) = landscapeRatio(quality)
    return if (portraitMode) "$height:$width" else "$width:$height"
}

/** A ResolutionSelector preferring the quality's aspect ratio. */
fun parsedResolutionSelector(receiver: Quality, quality: Quality): ResolutionSelector {
    val strategy = if (quality == Quality.SD) {
        AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
    } else {
        AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
    }
    return ResolutionSelector.Builder().setAspectRatioStrategy(strategy).build()
}

/** A short name of the event for status messages. */
fun eventName(event: VideoRecordEvent): String = when (event) {
    is VideoRecordEvent.Start -> "Started"
    is VideoRecordEvent.Status -> "Status"
    is VideoRecordEvent.Finalize -> "Finalized"
    else -> "Unknown"
}
