package com.sr.openbyd.services.strategies

import android.graphics.Bitmap

/**
 * One navigation update. Every distance (m), time (s) and code may be missing; icon is the
 * navigation app's own maneuver icon.
 */
class NavigationData(
    val maneuver: Int,
    val segmentDistance: Int?,
    val roadName: String,
    val remainingDistance: Int?,
    val remainingTimeSeconds: Int?,
    val totalTime: Int?,
    val turnDistance: Int?,
    val typeCode: Int?,
    val subTypeCode: Int?,
    val routeCode: Int?,
    val icon: Bitmap?
)
