/*
 * Turns the navigation broadcasts into calls on one shared helper. An update's extras are rebuilt
 * into NavigationData and optional LaneData, then passed to the helper with the context; a stop
 * goes to the same helper. The helper and the active flag live in the companion object, so every
 * receiver instance drives the same HUD session. The flag changes before the helper is called, so
 * isHudActive already reads true while the first update is handled.
 */
package com.sr.openbyd.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.sr.openbyd.DeviceUtils
import com.sr.openbyd.services.strategies.LaneData
import com.sr.openbyd.services.strategies.NavigationData
import com.sr.openbyd.services.strategies.SomeIpHudHelper

/**
 * The HUD's start: a navigation app broadcasts its updates and the stop here, and they go to the
 * process's one SomeIpHudHelper. Both are ignored while the app is not activated.
 */
class HudController : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // This is checked on every broadcast, so until activation neither an update nor a stop
        // reaches the helper or changes the flag; other actions fall through the when and do
        // nothing.
        if (!DeviceUtils.isActivated(context)) return
        when (intent.action) {
            ACTION_NAVIGATION_UPDATE -> {
                hudActive = true
                helper.updateNavigation(context, navigationData(intent), laneData(intent))
            }
            ACTION_NAVIGATION_STOP -> {
                hudActive = false
                helper.stopNavigation(context)
            }
        }
    }

    /**
     * Only maneuver and road name have fallbacks, 0 and an empty string; every other number stays
     * null when its extra is missing, so a strategy can tell a missing value from zero.
     */
    private fun navigationData(intent: Intent) = NavigationData(
        intent.getIntExtra("maneuver", 0),
        intent.number("segment_distance"),
        intent.getStringExtra("road_name") ?: "",
        intent.number("remaining_distance"),
        intent.number("remaining_time"),
        intent.number("total_time"),
        intent.number("turn_distance"),
        intent.number("type_code"),
        intent.number("sub_type_code"),
        intent.number("route_code"),
        @Suppress("DEPRECATION") intent.getParcelableExtra<Bitmap>("icon")
    )

    private fun laneData(intent: Intent): LaneData? {
        // Without lane_types there is no lane data at all, so flags alone are dropped, and types
        // without flags get an empty flag array.
        val types = intent.getIntArrayExtra("lane_types") ?: return null
        return LaneData(types, intent.getIntArrayExtra("lane_flags") ?: IntArray(0))
    }

    /**
     * hasExtra comes first because getIntExtra cannot tell a missing extra from its default; an
     * extra stored under a non-int type still reads as 0 here.
     */
    private fun Intent.number(name: String): Int? = if (hasExtra(name)) getIntExtra(name, 0) else null

    companion object {
        const val ACTION_NAVIGATION_UPDATE = "com.sr.openbyd.action.NAVIGATION_UPDATE"
        const val ACTION_NAVIGATION_STOP = "com.sr.openbyd.action.NAVIGATION_STOP"

        /**
         * One helper for the whole process, so its binding and session outlive any single receiver
         * instance.
         */
        private val helper = SomeIpHudHelper()

        /**
         * Volatile, so a read from any thread sees the latest update or stop.
         */
        @Volatile
        private var hudActive = false

        /** True from a navigation update until a stop. */
        @JvmStatic
        fun isHudActive(): Boolean = hudActive
    }
}
