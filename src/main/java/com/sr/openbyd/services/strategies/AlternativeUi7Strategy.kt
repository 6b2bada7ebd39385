/*
 * Turns each navigation update into one binary message and hands it to the helper's fireEvent.
 * updateNavigation decides whether to sanitise the road name from a stored preference and formats
 * an arrival time. buildRoadInfo then writes the icon, distance, road name, location, ETA,
 * maneuver and lanes as numbered fields through the helper's writers and wraps them as field 1.
 * lastLaneCodes carries lane state from one call to the next so the lane display is cleared once
 * when lanes vanish; stopNavigation resets it.
 */
package com.sr.openbyd.services.strategies

import android.content.Context
import android.content.Intent
import com.sr.openbyd.utils.HudTextSanitizer
import com.sr.openbyd.utils.ImageUtils
import com.sr.openbyd.utils.LocationHelper
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlternativeUi7Strategy : SomeIpHudStrategy {

    private val serviceIds = listOf(3097367205183488L)
    /**
     * Holds the lane codes last sent, or is empty when no lanes are on the HUD; this lets
     * buildRoadInfo send a lane clear only once.
     */
    private var lastLaneCodes: IntArray = intArrayOf()

    override fun getServiceIds() = serviceIds

    override fun getBoundIntent(context: Context): Intent =
        Intent(SomeIpHudHelper.ACTION)
            .setPackage(SomeIpHudHelper.PKG)

    override fun updateNavigation(
        helper: SomeIpHudHelper, context: Context,
        navInfo: NavigationData, laneInfo: LaneData?, sequenceNumber: Int
    ) {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // When the preference has never been set, sanitising is on.
        val isTransliteratorEnabled = prefs.getBoolean("hud_transliterator_enabled", true)
        val displayRoadName = if (isTransliteratorEnabled) {
            HudTextSanitizer.sanitize(navInfo.roadName)
        } else {
            navInfo.roadName
        }

        val remainingSeconds = navInfo.remainingTimeSeconds
        // Without a remaining time the ETA is an empty string, and buildRoadInfo then leaves out
        // field 26.
        val finalEta = if (remainingSeconds != null) {
            val arrivalMillis = System.currentTimeMillis() + (remainingSeconds / 60 * 60000)
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(arrivalMillis))
        } else {
            ""
        }

        helper.fireEvent(
            1127042368241665L,
            buildRoadInfo(helper, context, navInfo.maneuver, navInfo.segmentDistance ?: 0, displayRoadName, finalEta, navInfo, laneInfo, sequenceNumber)
        )
    }

    override fun stopNavigation(helper: SomeIpHudHelper, context: Context) {
        // Resetting here means the first update of the next session does not send a lane clear for
        // lanes from an earlier route.
        lastLaneCodes = intArrayOf()
    }

    private fun buildRoadInfo(
        helper: SomeIpHudHelper,
        context: Context,
        maneuver: Int,
        distance: Int,
        roadName: String,
        eta: String,
        navInfo: NavigationData,
        laneInfo: LaneData?,
        sequenceNumber: Int
    ): ByteArray {
        val inner = ByteArrayOutputStream()
        helper.writeVarintField(inner, 2, sequenceNumber.toLong())

        val icon = navInfo.icon
        // A supplied bitmap is compressed to PNG; without one the helper draws an icon from the
        // maneuver code.
        val finalIconBytes = if (icon != null) {
            ImageUtils.INSTANCE.compressBitmapToPng(icon, 128)
        } else {
            helper.drawManeuverIcon(maneuver)
        }
        // Field 8 is left out when the icon bytes are empty.
        if (finalIconBytes.isNotEmpty()) helper.writeBytesField(inner, 8, finalIconBytes)

        helper.writeVarintField(inner, 9, distance.toLong())
        helper.writeStringField(inner, 10, roadName)
        helper.writeVarintField(inner, 16, 2L)

        val loc = LocationHelper.INSTANCE
        helper.writeDoubleField(inner, 19, loc.cachedLon)
        helper.writeDoubleField(inner, 20, loc.cachedLat)

        if (eta.isNotEmpty()) helper.writeStringField(inner, 26, eta)
        helper.writeVarintField(inner, 28, helper.mapToF28(maneuver).toLong())
        helper.writeStringField(inner, 30, helper.guideLine(maneuver, loc.cachedLat, loc.cachedLon, loc.cachedHeading))
        helper.writeStringField(inner, 31, "${loc.cachedLon},${loc.cachedLat},0")

        val currentCodes = laneInfo?.laneTypes
        val currentIcons = laneInfo?.laneFlags

        if (currentCodes != null && currentCodes.isNotEmpty()) {
            val countCodes = currentCodes.size
            // A null flags array counts as zero, so every lane gets icon 0 and the !! below is
            // never reached.
            val countIcons = currentIcons?.size ?: 0

            helper.writeVarintField(inner, 5, countCodes.toLong())

            val sb = StringBuilder()
            for (l in currentCodes.indices) {
                val code = currentCodes[l]

                var icon = 0
                if (l < countIcons) {
                    icon = currentIcons!![l]
                }
                // A 255 or -1 flag also becomes 0. For example, codes [1,3] with flags [7] give
                // "1,7|3,0|".
                if (icon == 255 || icon == -1) icon = 0

                sb.append(code).append(",").append(icon).append("|")
            }
            helper.writeStringField(inner, 29, sb.toString())
            // Stores a copy, so later changes to the array inside laneInfo do not change the saved
            // state.
            lastLaneCodes = currentCodes.copyOf()
        } else {
            // Clear lanes on the HUD once after they disappear
            if (lastLaneCodes.isNotEmpty()) {
                helper.writeVarintField(inner, 5, 0L)
                helper.writeStringField(inner, 29, "")
                lastLaneCodes = intArrayOf()
            }
        }

        // Wrap the payload as length-delimited field 1
        val payload = inner.toByteArray()
        val outer = ByteArrayOutputStream()
        outer.write(0x0A)
        // The payload length goes before the payload as a varint.
        helper.writeVarint(outer, payload.size.toLong())
        outer.write(payload)
        return outer.toByteArray()
    }
}
