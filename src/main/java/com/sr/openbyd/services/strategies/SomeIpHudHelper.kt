/*
 * Connects to a SOME/IP server service through a raw Binder and turns navigation data into HUD
 * updates, and also provides the geometry, code-mapping, protobuf-encoding and PNG-drawing helpers
 * that the strategies use. A session starts in startNavigation or the first updateNavigation: it
 * binds, starts the strategy's service IDs once a binder exists, and runs a coroutine that resends
 * the latest stored data every 200 ms. Direct updates and keep-alive ticks both pass a shared
 * 0..255 counter to the strategy under this object's lock. stopNavigation ends the keep-alive job,
 * stops the services, unbinds and drops the strategy, so the next session reads the saved
 * preference again. The companion object caches one prepared arrow PNG keyed by HUD ID.
 */
package com.sr.openbyd.services.strategies

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.IBinder
import android.os.Parcel
import android.util.Log

import com.sr.openbyd.services.HudController
import com.sr.openbyd.utils.LocationHelper

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SomeIpHudHelper {
    /**
     * Set only by onServiceConnected and cleared on disconnect or unbind; fireEvent,
     * startSomeIpService and stopSomeIpService each use a null binder as the sign that they cannot
     * transact yet.
     */
    private var binder: IBinder? = null
    /**
     * Tracks whether a binding is registered with the system, not whether a connection exists, so
     * it can be true while binder is still null.
     */
    private var isBound = false
    /**
     * Values stay in 0..255. Read and advanced under the helper's lock, because direct updates and
     * the keep-alive job send from different threads.
     */
    private var counter = 0
    /**
     * Read by the keep-alive coroutine and the connection callback on other threads, hence
     * volatile; cleared first in stopNavigation so a tick that races the stop skips its send.
     */
    @Volatile private var isNavigationRunning = false
    /**
     * Always the application context, so the keep-alive job and the connection callback can
     * outlive the caller's context.
     */
    private var activeContext: Context? = null
    /**
     * Created on first use from the saved preference and cleared in stopNavigation; every path
     * that needs it uses the same create-if-null pattern.
     */
    @Volatile var activeStrategy: SomeIpHudStrategy? = null
        private set

    // Latest navigation parameters, resent periodically by the keep-alive job
    @Volatile private var lastNavigationData: NavigationData? = null
    /**
     * May be null and is then passed to the strategy as null; cleared together with
     * lastNavigationData whenever the keep-alive job stops.
     */
    @Volatile private var lastLaneData: LaneData? = null

    /**
     * Job and scope are replaced together by startKeepAliveJob and cancelled together by
     * stopKeepAliveJob.
     */
    private var keepAliveJob: Job? = null
    private var scope: CoroutineScope? = null

    /**
     * Receives the callbacks for both the strategy's intent and the explicit fallback intent in
     * bind.
     */
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = service
            isBound = true
            Log.i(TAG, "SomeIpServerService bound successfully.")
            
            // If we are already navigating, start the services
            if (isNavigationRunning) {
                val ctx = activeContext
                if (ctx != null) {
                    val strategy = activeStrategy ?: getStrategy(ctx).also { activeStrategy = it }
                    strategy.serviceIds.forEach { startSomeIpService(it) }
                }
            }
        }

        // Android keeps the binding registered and calls onServiceConnected again if the service
        // comes back, so isBound stays set and unbind still releases the binding.
        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
            Log.i(TAG, "SomeIpServerService disconnected.")
        }
    }

    /**
     * Bind to the SOME/IP Server service.
     */
    fun bind(context: Context) {
        // Repeated calls while a binding is registered do nothing, so the bind calls from
        // updateNavigation while the binder is still null do not stack bindings.
        if (isBound) return
        try {
            val strategy = activeStrategy ?: getStrategy(context).also { activeStrategy = it }
            val intent = strategy.getBoundIntent(context)
            val ok = context.applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
            // The binding is registered from here, before the connection arrives, so unbind
            // releases it even if it never connected.
            isBound = ok
            Log.i(TAG, "Binding to SomeIpServerService (strategy=${strategy.javaClass.simpleName}): $ok")
            
            // Only AlternativeUi7Strategy gets a second attempt, using the explicit PKG and
            // COMPONENT_CLASS component instead of the strategy's intent; its result overwrites
            // isBound.
            if (!ok && strategy is AlternativeUi7Strategy) {
                val fallbackIntent = Intent().setComponent(
                    ComponentName(
                        PKG,
                        COMPONENT_CLASS
                    )
                )
                val bound = context.applicationContext.bindService(fallbackIntent, conn, Context.BIND_AUTO_CREATE)
                isBound = bound
                Log.i(TAG, "Fallback binding with explicit intent: $bound")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to bind to SomeIpServerService", e)
        }
    }


    /**
     * Returns -100 when no binder is connected, -200 when the transaction or the remote side
     * throws, otherwise the int the server replies with. The request carries the interface token,
     * the int 1, the topic, a zero long, the payload length as an int, then the payload;
     * Parcel.writeByteArray writes its own length before the bytes.
     */
    fun fireEvent(topic: Long, payload: ByteArray): Int {
        val b = binder ?: return -100
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            data.writeInt(1)
            data.writeLong(topic)
            data.writeLong(0L)
            data.writeInt(payload.size)
            data.writeByteArray(payload)
            b.transact(TX_FIRE_EVENT, data, reply, 0)
            // Rethrows an exception reported by the remote side, which the catch below turns into
            // -200.
            reply.readException()
            reply.readInt()
        } catch (e: Exception) {
            Log.w(TAG, "fireEvent failed for topic 0x${topic.toString(16)}: ${e.message}")
            -200
        } finally {
            // Parcels are recycled on every path after they are obtained; the -100 return happens
            // before any parcel is obtained.
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Same return codes as fireEvent (-100 without binder, -200 on failure); the request holds
     * only the interface token and the service ID.
     */
    fun startSomeIpService(serviceId: Long): Int {
        val b = binder ?: return -100
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            data.writeLong(serviceId)
            b.transact(TX_START_SERVICE, data, reply, 0)
            reply.readException()
            val r = reply.readInt()
            Log.i(TAG, "startSomeIpService ($serviceId) result: $r")
            r
        } catch (e: Exception) {
            Log.w(TAG, "startSomeIpService ($serviceId) failed: ${e.message}")
            -200
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Mirror of startSomeIpService with TX_STOP_SERVICE and the same -100 and -200 codes.
     */
    fun stopSomeIpService(serviceId: Long): Int {
        val b = binder ?: return -100
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(DESCRIPTOR)
            data.writeLong(serviceId)
            b.transact(TX_STOP_SERVICE, data, reply, 0)
            reply.readException()
            val r = reply.readInt()
            Log.i(TAG, "stopSomeIpService ($serviceId) result: $r")
            r
        } catch (e: Exception) {
            Log.w(TAG, "stopSomeIpService ($serviceId) failed: ${e.message}")
            -200
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Unbind from the SOME/IP Server service.
     */
    fun unbind(context: Context) {
        // A failed unbindService is only logged; the flags are reset below either way, so a later
        // bind can register again.
        if (!isBound) return
        try {
            context.applicationContext.unbindService(conn)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unbind SomeIpServerService", e)
        }
        isBound = false
        binder = null
    }

    /**
     * Centralized bridge for updating HUD.
     */
    fun updateNavigation(context: Context, data: NavigationData, lane: LaneData?) {
        // The first update opens the session. This must happen before the data is stored below,
        // because startNavigation restarts the keep-alive job and stopKeepAliveJob clears the
        // stored data.
        if (!isNavigationRunning) {
            startNavigation(context)
        }
        
        // Update params for keep-alive job (thread-safe via @Volatile)
        lastNavigationData = data
        lastLaneData = lane

        val strategy = activeStrategy ?: getStrategy(context).also { activeStrategy = it }
        
        // Ensure bound before attempting update
        if (binder == null) {
            // Until the connection arrives, this update is not sent directly. The keep-alive job sends
            // the stored data once binder is set.
            bind(context)
        } else {
            // Refreshes the cached vehicle location that buildGuidePointString reads, before the
            // strategy builds its payload.
            LocationHelper.INSTANCE.updateVehicleLocation(context)
            // Passing the counter and advancing it form one step under the lock shared with
            // sendKeepAliveUpdate, so two senders never pass the same value twice in a row; 255
            // wraps to 0.
            synchronized(this) {
                strategy.updateNavigation(this, context, data, lane, counter)
                counter = (counter + 1) and 0xFF
            }
        }
    }

    /**
     * Start navigation session.
     */
    fun startNavigation(context: Context) {
        // Set before bind so that onServiceConnected, if it runs for this binding, starts the
        // services.
        isNavigationRunning = true
        activeContext = context.applicationContext
        val strategy = activeStrategy ?: getStrategy(context).also { activeStrategy = it }
        
        bind(context)
        // With an existing connection the services start here; otherwise onServiceConnected starts
        // them later.
        if (binder != null) {
            for (serviceId in strategy.serviceIds) {
                startSomeIpService(serviceId)
            }
        }
        // Restarting the job also clears any stored navigation and lane data.
        startKeepAliveJob()
    }

    /**
     * Stop navigation session.
     */
    fun stopNavigation(context: Context) {
        // Cleared before the job is cancelled so a keep-alive tick already running fails its
        // isNavigationRunning check.
        isNavigationRunning = false
        stopKeepAliveJob()
        
        val strategy = activeStrategy
        // The strategy's own stop runs before the SOME/IP services are stopped, and both are
        // skipped without a connection; unbinding and clearing the strategy happen regardless.
        if (binder != null && strategy != null) {
            strategy.stopNavigation(this, context)
            for (serviceId in strategy.serviceIds) {
                stopSomeIpService(serviceId)
            }
        }
        unbind(context)
        activeContext = null
        activeStrategy = null
    }

    /**
     * Any earlier job and scope are cancelled first, so at most one keep-alive loop exists.
     */
    private fun startKeepAliveJob() {
        stopKeepAliveJob() // Ensure no duplicates
        
        // Each session gets a fresh IO scope with a SupervisorJob, so a failing child does not
        // cancel the scope.
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        keepAliveJob = scope!!.launch {
            while (isActive) {
                // Resend every 200 ms
                delay(200)
                // Exceptions are logged and the loop continues, so one failed send does not end
                // the keep-alive for the session.
                try {
                    sendKeepAliveUpdate()
                } catch (e: Exception) {
                    Log.e(TAG, "Error in sendKeepAliveUpdate", e)
                }
            }
        }
    }

    private fun stopKeepAliveJob() {
        keepAliveJob?.cancel()
        keepAliveJob = null
        scope?.cancel()
        scope = null
        lastNavigationData = null
        lastLaneData = null
    }

    private fun sendKeepAliveUpdate() {
        // No send happens until a context and at least one navigation update exist; after
        // stopKeepAliveJob the data is null, so late ticks return here.
        val ctx = activeContext ?: return
        val data = lastNavigationData ?: return
        
        // Safety: check if we are still supposed to be navigating and services are bound
        if (isNavigationRunning && binder != null && HudController.isHudActive()) {
            LocationHelper.INSTANCE.updateVehicleLocation(ctx)
            val strategy = activeStrategy ?: getStrategy(ctx).also { activeStrategy = it }
            synchronized(this) {
                strategy.updateNavigation(this, ctx, data, lastLaneData, counter)
                counter = (counter + 1) and 0xFF
            }
        }
    }

    /**
     * Returns a new strategy instance on each call; callers store it in activeStrategy so the same
     * one is reused within a session.
     */
    fun getStrategy(context: Context): SomeIpHudStrategy {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val savedKeyName = prefs.getString("someip_hud_version", SomeIpHudVersion.LAUNCHER_MAP_CN.name)
        
        // getString with a non-null default can still return null, so the default is applied again
        // here.
        val name = savedKeyName ?: SomeIpHudVersion.LAUNCHER_MAP_CN.name
        // valueOf throws for a name that is not in the enum; the name "ALTERNATIVE_CN_D5_ALT" is
        // mapped to ALTERNATIVE_CN_D5 and any other unknown name to LAUNCHER_MAP_CN.
        val version = try {
            SomeIpHudVersion.valueOf(name)
        } catch (e: Exception) {
            if (name == "ALTERNATIVE_CN_D5_ALT") SomeIpHudVersion.ALTERNATIVE_CN_D5 else SomeIpHudVersion.LAUNCHER_MAP_CN
        }
        
        return when (version) {
            SomeIpHudVersion.LAUNCHER_MAP_CN -> LauncherMapCnStrategy()
            SomeIpHudVersion.ALTERNATIVE_CN_D5 -> AlternativeCnD5Strategy()
            SomeIpHudVersion.ALTERNATIVE_UI7 -> AlternativeUi7Strategy()
        }
    }

    // ────────────────────────────────────────────────────────────────
    //  geometry helpers
    // ────────────────────────────────────────────────────────────────

    /** Project a point from (lat, lon) in the given bearing by distance (meters). */
    fun projectPoint(lat: Double, lon: Double, bearingDeg: Double, meters: Double): DoubleArray {
        // Flat-earth approximation at 111000 m per degree, with longitude scaled by cos(latitude).
        // Example: 111 m at bearing 0 adds 0.001 to lat; at bearing 90 and latitude 60 (cos 0.5)
        // it adds 0.002 to lon. The longitude step grows without bound near the poles.
        val rad = Math.toRadians(bearingDeg)
        val dLat = (meters * cos(rad)) / 111000.0
        val dLon = (meters * sin(rad)) / (111000.0 * cos(Math.toRadians(lat)))
        return doubleArrayOf(lat + dLat, lon + dLon)
    }

    /**
     * Build the "lon,lat,0" guide point ahead of the car's cached position,
     * in the bearing of the maneuver. Non-positive distances fall back to 50 m.
     */
    fun buildGuidePointString(distanceMeters: Int, maneuver: Int): String {
        // Bearing comes from the car's cached heading and the HUD ID of the maneuver. Example:
        // maneuver 2 maps to HUD ID 0x05, so the point is placed 45 degrees right of the heading;
        // a distance of 0 becomes 50 m. Longitude comes first in the output.
        val distance = if (distanceMeters <= 0) 50 else distanceMeters
        val point = projectPoint(
            LocationHelper.INSTANCE.cachedLat,
            LocationHelper.INSTANCE.cachedLon,
            guidePointBearingHud(LocationHelper.INSTANCE.cachedHeading, mapToBydHudManeuverId(maneuver)),
            distance.toDouble()
        )
        return "${point[1]},${point[0]},0"
    }

    /**
     * Stabilize a maneuver code — currently a pass-through.
     */
    fun stabilizeManeuver(maneuver: Int): Int = maneuver

    /**
     * Map generic maneuver codes to F28 mainAction IDs.
     */
    fun mapManeuverToMainAction(maneuver: Int): Int = when (maneuver) {
        // Example: maneuvers 3 and 4 both give 4, 11 and 12 give 1, and every unlisted code
        // including 0 gives 0.
        1             -> 2
        2             -> 3
        3, 4          -> 4
        5, 6          -> 5
        7             -> 6
        8             -> 7
        9             -> 8
        10            -> 9
        11, 12        -> 1
        else          -> 0
    }

    /**
     * Map an F28 maneuver code to its F6 value.
     */
    fun mapF28ToF6(maneuverId: Int): Int = when (maneuverId) {
        // Example: 3 gives 7 while 4 and 6 give 8; 0 and any unlisted code give 8.
        1, 2, 3, 5, 7, 8, 9, 10 -> 7
        else                    -> 8
    }

    /** Map generic maneuver (01-18) to BYD HUD Maneuver ID (01-11) for SomeIP. */
    fun mapToBydHudManeuverId(maneuver: Int): Int {
        // Codes 13 and 14 share the slight turn results; every unlisted code, including 11 and 12,
        // gives 0x0B.
        return when (maneuver) {
            0 -> 0x00
            1 -> 0x02         // Turn Left
            2 -> 0x05         // Turn Right
            3, 4, 14 -> 0x02  // Slight Left
            5, 6, 13 -> 0x09  // Slight Right
            7 -> 0x01
            8 -> 0x03
            9 -> 0x07         // U-turn Left
            10 -> 0x08        // U-turn Right
            else -> 0x0B
        }
    }

    /** Map generic maneuver (01-18) to F28 icon code. */
    fun mapToF28(maneuver: Int): Int = when (maneuver) {
        // Unlike the other mappings, 15 to 18 are sorted into left and right here; 0, 11 to 14 and
        // anything above 18 fall to 1.
        1, 7, 3, 4, 15, 16 -> 3  // Left
        2, 8, 5, 6, 17, 18 -> 2  // Right
        9, 10 -> 9               // U-Turn
        else -> 1                // Straight / Default
    }

    /** Get the drawable resource ID of this app's icon for the given maneuver. */
    fun getWazeDrawableResId(context: Context, maneuver: Int): Int {
        // Codes 15 to 44 share the roundabout icon; getIdentifier returns 0 when the drawable does
        // not exist in this package, which loadDefaultWazeIcon checks.
        val resName = when (maneuver) {
            1, 7 -> "car_big_trans_direction_left"
            2, 8 -> "car_big_trans_direction_right"
            3, 4 -> "car_big_trans_direction_exit_left"
            5, 6 -> "car_big_trans_direction_exit_right"
            9, 10 -> "car_big_trans_direction_u_turn"
            in 15..44 -> "car_big_trans_directions_roundabout"
            45, 48 -> "car_big_trans_direction_end"
            else -> "car_big_trans_direction_forward"
        }
        return context.resources.getIdentifier(resName, "drawable", context.packageName)
    }

    /**
     * Bearing (degrees) of the f:11 guide point for a BYD HUD maneuver ID,
     * relative to the car heading.
     */
    fun guidePointBearingHud(carHeading: Double, hudManeuverId: Int): Double = when (hudManeuverId) {
        // The result is not wrapped into 0..360; example heading 350 with ID 3 gives 395, which
        // sin and cos in projectPoint treat like 35.
        3, 5, 8, 9 -> carHeading + 45.0
        1, 2, 7    -> carHeading - 14.25
        else       -> carHeading
    }


    /**
     * Build a coordinate list string for f:11.
     * Includes vertical (lat) and horizontal (lon) to simulate a curve.
     * If maneuver is a turn, it starts curving after the first 5 segments (110 m).
     */
    fun guideLine(maneuver: Int, lat: Double, lon: Double, bearing: Double): String {
        // Emits 10 points 22 m apart, starting at the given position. For turn maneuvers the
        // bearing rotates 15 degrees after each of points 5 to 9, so segments from point 5 onward
        // head 15, 30, 45 and 60 degrees off the start; the rotation after the last point has no
        // effect. Codes other than 1 to 8 stay straight.
        val toRad: (Double) -> Double = { Math.toRadians(it) }
        val sb = StringBuilder("[")
        
        var curLat = lat
        var curLon = lon
        var curBearing = toRad(bearing) // radians
        val step = 22.0 // 220m / 10 points
        val turnCurveStep = 15.0 // degrees per point after 5th point

        for (i in 0 until 10) {
            sb.append("[")
                .append(curLon).append(",") // F28 Longitude (x)
                .append(curLat).append(",") // F28 Latitude (y)
                .append("0")                // F28 Elevation (z)
                .append("]")
            // A comma between points but none after the tenth, giving a list such as
            // [[lon,lat,0],...,[lon,lat,0]].
            if (i < 9) sb.append(",")

            if (i >= 5) {
                val delta = toRad(turnCurveStep)
                when (maneuver) {
                    1, 3, 4, 7 -> curBearing -= delta // Left
                    2, 5, 6, 8 -> curBearing += delta // Right
                }
            }

            // Advance projection for next point
            val radCur = curBearing
            val dLatStep = (step * cos(radCur)) / 111000.0
            // Uses the latitude of the current point, so the longitude scaling follows the line as
            // it moves.
            val dLonStep = (step * sin(radCur)) / (111000.0 * cos(toRad(curLat)))
            curLat += dLatStep
            curLon += dLonStep
        }
        sb.append("]")
        return sb.toString()
    }

    // ────────────────────────────────────────────────────────────────
    //  protobuf TLV writer
    // ────────────────────────────────────────────────────────────────

    fun wrapInField1(payload: ByteArray): ByteArray {
        // Example: a 3-byte payload becomes 0x0A, 0x03 and then the payload, ready to be sent as a
        // message's field 1.
        val out = ByteArrayOutputStream()
        out.write(0x0A)                 // field 1, wire type LEN
        writeVarint(out, payload.size.toLong())
        out.write(payload)
        return out.toByteArray()
    }

    fun writeVarintField(out: ByteArrayOutputStream, fieldNumber: Int, value: Long) {
        // Tag is the field number shifted left 3 with wire type 0 (varint); example field 2 gives
        // the tag byte 0x10.
        writeVarint(out, (fieldNumber.toLong() shl 3) or 0L)
        writeVarint(out, value)
    }

    fun writeDoubleField(out: ByteArrayOutputStream, fieldNumber: Int, value: Double) {
        // Wire type 1 (64-bit): the IEEE bits of the double follow as 8 bytes, least significant
        // byte first.
        writeVarint(out, (fieldNumber.toLong() shl 3) or 1L)
        val bits = java.lang.Double.doubleToLongBits(value)
        for (i in 0 until 8) {
            out.write(((bits ushr (i * 8)) and 0xFF).toInt())
        }
    }

    fun writeStringField(out: ByteArrayOutputStream, fieldNumber: Int, value: String) {
        // Wire type 2 (length-delimited): the length is the UTF-8 byte count, not the character
        // count, so non-ASCII text is longer than its string length.
        writeVarint(out, (fieldNumber.toLong() shl 3) or 2L)
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        writeVarint(out, bytes.size.toLong())
        out.write(bytes)
    }

    fun writeBytesField(out: ByteArrayOutputStream, fieldNumber: Int, value: ByteArray) {
        // Same length-delimited layout as writeStringField, with the bytes written unchanged.
        writeVarint(out, (fieldNumber.toLong() shl 3) or 2L)
        writeVarint(out, value.size.toLong())
        out.write(value)
    }

    /**
     * Writes 7 bits per byte, lowest group first, setting the high bit on every byte except the
     * last. Example: 300 gives 0xAC then 0x02, and 0 gives a single 0x00. Because of the unsigned
     * shift a negative value ends after 10 bytes.
     */
    fun writeVarint(out: ByteArrayOutputStream, value: Long) {
        var v = value
        while (true) {
            val b = (v and 0x7F).toInt()
            v = v ushr 7
            if (v == 0L) { out.write(b); return }
            out.write(b or 0x80)
        }
    }

    /** Name of the BYD navigation drawable for a BYD HUD ID. */
    fun hudIdToDrawableName(hudId: Int): String {
        // IDs 0x02, 0x0B and any unlisted ID all map to the forward arrow name.
        return when (hudId) {
            0x01 -> "turn_kind_left"
            0x03 -> "turn_kind_exit_left"
            0x05 -> "turn_kind_exit_right"
            0x06 -> "turn_kind_roundabout"
            0x07 -> "turn_kind_u_turn"
            0x08 -> "turn_kind_u_turn_right"
            0x09 -> "turn_kind_right"
            0x0B -> "turn_kind_front"
            else -> "turn_kind_front"
        }
    }

    /** Drawable resource ID in com.byd.naviauto for a BYD HUD ID. */
    fun hudIdToNativeResId(hudId: Int): Int {
        // Used by loadBydHudPngByHudId when the lookup by drawable name finds nothing; any
        // unlisted ID gets the else value.
        return when (hudId) {
            0x01 -> 0x7F08079B
            0x02 -> 0x7F0807B5
            0x03 -> 0x7F0807A8
            0x05 -> 0x7F0807C2
            0x06 -> 0x7F0807D2
            0x07 -> 0x7F0807A1
            0x08 -> 0x7F0807BB
            0x09 -> 0x7F080781
            else -> 0x7F080799
        }
    }

    /** 
     * Load the HUD arrow PNG for a BYD HUD ID from the app assets, or null if there is none.
     */
    fun loadAssetHudPngByHudId(hudId: Int, context: Context): ByteArray? {
        // Prefers the context stored by prepareNativePng. The first asset path uses the decimal
        // ID, so 0x0B looks for hud/turn_11.png; if it fails, the arrow is looked up under
        // hud_arrows by the name from hudIdToDrawableName.
        val appCtx = sAppContext ?: context
        return try {
            val inputStream = appCtx.assets.open("hud/turn_${hudId}.png")
            val baos = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            var len: Int
            // read returns -1 at end of stream, which ends the loop; a read of 0 bytes just goes
            // round again.
            while (inputStream.read(buffer).also { len = it } >= 0) {
                baos.write(buffer, 0, len)
            }
            inputStream.close()
            val bytes = baos.toByteArray()
            Log.i(TAG, "asset hud/turn_${hudId} pngLen=${bytes.size}")
            bytes
        } catch (e: Exception) {
            // Fallback: arrow named after the BYD drawable
            try {
                val assetName = hudIdToDrawableName(hudId)
                val inputStream = appCtx.assets.open("hud_arrows/$assetName.png")
                val baos = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                var len: Int
                while (inputStream.read(buffer).also { len = it } >= 0) {
                    baos.write(buffer, 0, len)
                }
                inputStream.close()
                baos.toByteArray()
            } catch (e2: Exception) {
                null
            }
        }
    }

    /**
     * Load BYD HUD arrow from native launcher resources and recolor to blue, 34px PNG.
     * Falls back to the asset arrow and then to a drawn icon.
     */
    fun loadBydHudPng(maneuver: Int, context: Context): ByteArray? {
        // Tries three sources in order: the navigation package's drawable looked up by name, then
        // this app's assets, then drawManeuverIcon. A native or asset result under 40 bytes is
        // treated as unusable. Since drawManeuverIcon always returns bytes, this never returns
        // null.
        val hudId = mapToBydHudManeuverId(maneuver)
        try {
            val ctx = sAppContext ?: context
            val pm = ctx.packageManager
            val res = pm.getResourcesForApplication("com.byd.naviauto")
            val resName = hudIdToDrawableName(hudId)
            val resId = res.getIdentifier(resName, "drawable", "com.byd.naviauto")
            if (resId != 0) {
                val drawable = res.getDrawable(resId, null)
                if (drawable != null) {
                    drawable.setTint(0xFF00E5FF.toInt())
                    // Renders at 80x80 and then scales down to 34x34 with filtering, instead of
                    // drawing at 34 px directly.
                    drawable.setBounds(0, 0, 80, 80)
                    val bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    drawable.draw(canvas)
                    val scaled = Bitmap.createScaledBitmap(bitmap, 34, 34, true)
                    val baos = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, baos)
                    val bytes = baos.toByteArray()
                    if (bytes.size >= 40) {
                        Log.i(TAG, "native k2 png maneuver=$maneuver hudId=$hudId pngLen=${bytes.size}")
                        return bytes
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "native k2 failed", e)
        }
        Log.w(TAG, "native k2 miss maneuver=$maneuver")
        val assetBytes = loadAssetHudPngByHudId(hudId, context)
        if (assetBytes != null && assetBytes.size >= 40) return assetBytes
        val bytes = drawManeuverIcon(maneuver, 34)
        Log.i(TAG, "drawManeuverIcon fallback maneuver=$maneuver pngLen=${bytes.size}")
        return bytes
    }

    /**
     * Load the HUD arrow for a BYD HUD ID from the assets, or from the native
     * com.byd.naviauto resources tinted blue and scaled to a 34px PNG.
     * Returns null if neither is available.
     */
    fun loadBydHudPngByHudId(hudId: Int, context: Context): ByteArray? {
        // Checks this app's assets first, unlike loadBydHudPng, which tries the native drawable
        // first. Without a usable asset, it reads the drawable from a package context for the
        // navigation package, by name and then by the fixed ID from hudIdToNativeResId.
        loadAssetHudPngByHudId(hudId, context)?.let { if (it.size >= 40) return it }
        try {
            val ctx = sAppContext ?: context
            val ctx2 = ctx.createPackageContext("com.byd.naviauto", 0)
            val res = ctx2.resources
            val resName = hudIdToDrawableName(hudId)
            var resId = res.getIdentifier(resName, "drawable", "com.byd.naviauto")
            // Only the name lookup can return 0; hudIdToNativeResId returns a non-zero ID for
            // every input, so this check always passes after the fallback.
            if (resId == 0) resId = hudIdToNativeResId(hudId)
            if (resId != 0) {
                val drawable = res.getDrawable(resId, null)
                if (drawable != null) {
                    drawable.setTint(0xFF00E5FF.toInt())
                    drawable.setBounds(0, 0, 80, 80)
                    val bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    drawable.draw(canvas)
                    val scaled = Bitmap.createScaledBitmap(bitmap, 34, 34, true)
                    val baos = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, baos)
                    val bytes = baos.toByteArray()
                    if (bytes.size >= 40) {
                        Log.i(TAG, "native k2 png hudId=$hudId pngLen=${bytes.size}")
                        return bytes
                    }
                }
            }
            Log.w(TAG, "native k2 png miss hudId=$hudId")
        } catch (e: Exception) {
            Log.w(TAG, "loadBydHudPngByHudId failed", e)
        }
        return null
    }

    /**
     * sOverridePng and sOverrideHudId form a one-entry cache written by prepareNativePng;
     * sAppContext is also read by the PNG loaders of every instance.
     */
    companion object {
        private const val TAG = "SomeIpHudHelper"

        @Volatile
        var sOverridePng: ByteArray? = null

        @Volatile
        var sOverrideHudId: Int = -1

        @Volatile var sAppContext: Context? = null

        /**
         * A different hudId clears the cache first, so a failed load leaves -1 and null rather
         * than the previous ID's image. A matching ID with non-empty bytes returns without work. A
         * throwaway helper is created only to use the loader methods.
         */
        fun prepareNativePng(context: Context, hudId: Int) {
            if (sOverrideHudId != hudId) {
                sOverrideHudId = -1
                sOverridePng = null
            }
            if (sOverrideHudId == hudId && sOverridePng != null && sOverridePng!!.isNotEmpty()) return
            try {
                // applicationContext can be null for some contexts, in which case the given
                // context is stored instead.
                sAppContext = context.applicationContext ?: context
                val helper = SomeIpHudHelper()
                val assetBytes = helper.loadBydHudPngByHudId(hudId, sAppContext ?: context)
                if (assetBytes != null && assetBytes.isNotEmpty()) {
                    sOverrideHudId = hudId
                    sOverridePng = assetBytes
                    return
                }
                // Reached only when loadBydHudPngByHudId returned nothing; retries with the fixed
                // ID table, using resources from the package manager rather than a package
                // context.
                val appCtx = sAppContext ?: context
                val pm = appCtx.packageManager
                val res = pm.getResourcesForApplication("com.byd.naviauto")
                val resId = when (hudId) {
                    0x01 -> 0x7F08079B
                    0x02 -> 0x7F0807B5
                    0x03 -> 0x7F0807A8
                    0x05 -> 0x7F0807C2
                    0x06 -> 0x7F0807D2
                    0x07 -> 0x7F0807A1
                    0x08 -> 0x7F0807BB
                    0x09 -> 0x7F080781
                    else -> 0x7F080799
                }
                // A null drawable is turned into an exception so that it is logged by the catch
                // below, leaving the cache cleared.
                val drawable = res.getDrawable(resId, null) ?: throw NullPointerException("prepareNativePng drawable null")
                drawable.setTint(0xFF00E5FF.toInt())
                drawable.setBounds(0, 0, 80, 80)
                val bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.draw(canvas)
                val scaled = Bitmap.createScaledBitmap(bitmap, 34, 34, true)
                val baos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.PNG, 100, baos)
                sOverridePng = baos.toByteArray()
                sOverrideHudId = hudId
                Log.i(TAG, "prepareNativePng ok hudId=$hudId len=${sOverridePng!!.size}")
            } catch (e: Exception) {
                Log.e(TAG, "prepareNativePng failed", e)
            }
        }

        const val PKG = "com.ts.car.someip.service"
        const val ACTION = "com.ts.car.someip.SomeIpServerService"
        const val COMPONENT_CLASS = "com.ts.car.someip.service.manager.SomeIpServerService"
        const val DESCRIPTOR = "ts.car.someip.sdk.ISomeIpServerInterface"
        const val TX_START_SERVICE = IBinder.FIRST_CALL_TRANSACTION + 3      // 4
        const val TX_STOP_SERVICE = IBinder.FIRST_CALL_TRANSACTION + 4       // 5
        const val TX_FIRE_EVENT = IBinder.FIRST_CALL_TRANSACTION + 5         // 6

        private const val LAT0 = 39.9042   // Beijing
        private const val LON0 = 116.4074
    }

     /**
     * Load this app's icon for the maneuver as a PNG of the given size,
     * or draw one if the drawable is missing or fails to load.
     */
    fun loadDefaultWazeIcon(context: Context, maneuver: Int, sizePx: Int): ByteArray {
        // A resource ID of 0 means this app has no such drawable, so the icon is drawn instead.
        // The drawable is rendered straight at sizePx with no size check on the result.
        val resId = getWazeDrawableResId(context, maneuver)
        if (resId != 0) {
            try {
                val drawable = context.resources.getDrawable(resId, null)
                val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, sizePx, sizePx)
                drawable.draw(canvas)
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                return out.toByteArray()
            } catch (e: Exception) {
                Log.e(TAG, "Error loading default Waze icon drawable", e)
            }
        }
        return drawManeuverIcon(maneuver, sizePx)
    }

    /**
     * Draw the lane assist strip (164x60 PNG): one arrow per lane,
     * highlighted lanes in blue, the others in gray. Returns an empty array on failure.
     */
    fun drawLaneAssist(lanes: IntArray, highlight: IntArray?): ByteArray {
        // Every lane gets 164/count pixels and is drawn around its centre; example: 4 lanes give
        // 41 px each, with lane 0 centred at 20.5 and lane 2 at 102.5.
        return try {
            val bitmap = Bitmap.createBitmap(164, 60, Bitmap.Config.ARGB_8888) ?: return ByteArray(0)
            val canvas = Canvas(bitmap)
            val count = lanes.size
            // An empty lane array gives an empty result, the same as the failure case, so callers
            // must treat size 0 as no image.
            if (count == 0) return ByteArray(0)
            val laneWidth = 164f / count

            val paint = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 4f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                isAntiAlias = true
            }

            for (i in 0 until count) {
                val direction = lanes[i]
                // 255 and -1 mark a lane that is not highlighted
                val active = highlight != null && i < highlight.size && highlight[i] != 255 && highlight[i] != -1
                paint.color = if (active) 0xFF00E5FF.toInt() else 0xFF888888.toInt()
                val x = (i + 0.5f) * laneWidth
                val path = Path()
                when (direction) {
                    // Turn arrows start 8 px off centre, rise from y 48 to 30, curve to 8 px on
                    // the other side at y 18, and end with a chevron whose tip is at that end
                    // point.
                    1, 2 -> { // curve to the left
                        val start = x + 8f
                        path.moveTo(start, 48f); path.lineTo(start, 30f)
                        val end = x - 8f
                        path.quadTo(start, 18f, end, 18f)
                        val head = x - 2f
                        path.moveTo(head, 12f); path.lineTo(end, 18f); path.lineTo(head, 24f)
                    }
                    3, 4 -> { // curve to the right
                        val start = x - 8f
                        path.moveTo(start, 48f); path.lineTo(start, 30f)
                        val end = x + 8f
                        path.quadTo(start, 18f, end, 18f)
                        val head = x + 2f
                        path.moveTo(head, 12f); path.lineTo(end, 18f); path.lineTo(head, 24f)
                    }
                    else -> { // straight
                        path.moveTo(x, 48f); path.lineTo(x, 12f)
                        path.moveTo(x - 6f, 22f); path.lineTo(x, 12f); path.lineTo(x + 6f, 22f)
                    }
                }
                canvas.drawPath(path, paint)
            }

            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            val bytes = out.toByteArray()
            bitmap.recycle()
            bytes
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to draw lane assist", t)
            ByteArray(0)
        }
    }

    /** 
     * Draw a generic arrow icon from scratch using Canvas. 
     * Used as a fallback. On failure only the 4-byte PNG signature is returned.
     */
    fun drawManeuverIcon(maneuver: Int, sizePx: Int = 128): ByteArray {
        // Shapes are defined on a 128x128 grid and the canvas is scaled, so stroke width scales as
        // well; example: sizePx 34 gives scale 0.265625 and a stroke of about 3.2 px. The result
        // is never empty, because every failure path returns the 4 signature bytes.
        return try {
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                ?: return byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
            val canvas = Canvas(bitmap)
            val scale = sizePx.toFloat() / 128f
            canvas.scale(scale, scale)
            
            val paint = Paint().apply {
                color = 0xFF00E5FF.toInt()
                style = Paint.Style.STROKE
                strokeWidth = 12f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                isAntiAlias = true
            }

            val path = Path()
            when (maneuver) {
                1, 7 -> { // LEFT
                    path.moveTo(96f, 96f); path.lineTo(96f, 64f)
                    path.cubicTo(96f, 48f, 80f, 32f, 64f, 32f)
                    path.lineTo(32f, 32f)
                    path.moveTo(48f, 16f); path.lineTo(32f, 32f); path.lineTo(48f, 48f)
                }
                2, 8 -> { // RIGHT
                    path.moveTo(32f, 96f); path.lineTo(32f, 64f)
                    path.cubicTo(32f, 48f, 48f, 32f, 64f, 32f)
                    path.lineTo(96f, 32f)
                    path.moveTo(80f, 16f); path.lineTo(96f, 32f); path.lineTo(80f, 48f)
                }
                3, 4 -> { // SLIGHT LEFT
                    path.moveTo(80f, 96f); path.lineTo(80f, 64f); path.lineTo(48f, 32f)
                    path.moveTo(64f, 24f); path.lineTo(48f, 32f); path.lineTo(48f, 48f)
                }
                5, 6 -> { // SLIGHT RIGHT
                    path.moveTo(48f, 96f); path.lineTo(48f, 64f); path.lineTo(80f, 32f)
                    path.moveTo(64f, 24f); path.lineTo(80f, 32f); path.lineTo(80f, 48f)
                }
                9 -> { // U-TURN LEFT
                    path.moveTo(80f, 96f); path.lineTo(80f, 48f)
                    path.cubicTo(80f, 24f, 48f, 24f, 48f, 48f)
                    path.lineTo(48f, 96f)
                    path.moveTo(32f, 80f); path.lineTo(48f, 96f); path.lineTo(64f, 80f)
                }
                10 -> { // U-TURN RIGHT
                    path.moveTo(48f, 96f); path.lineTo(48f, 48f)
                    path.cubicTo(48f, 24f, 80f, 24f, 80f, 48f)
                    path.lineTo(80f, 96f)
                    path.moveTo(64f, 80f); path.lineTo(80f, 96f); path.lineTo(96f, 80f)
                }
                // Codes 11 and 12 draw the same shape as the straight arrow.
                11, 12 -> { // ROUNDABOUT
                    path.moveTo(64f, 96f); path.lineTo(64f, 32f)
                    path.moveTo(48f, 48f); path.lineTo(64f, 32f); path.lineTo(80f, 48f)
                }
                45, 48 -> { // ARRIVAL / DESTINATION
                    // The style change also applies to the drawPath below, so the arrival V-shape
                    // is drawn filled as well.
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(64f, 48f, 24f, paint)
                    path.moveTo(40f, 48f); path.lineTo(64f, 96f); path.lineTo(88f, 48f)
                }
                else -> { // STRAIGHT
                    path.moveTo(64f, 96f); path.lineTo(64f, 32f)
                    path.moveTo(48f, 48f); path.lineTo(64f, 32f); path.lineTo(80f, 48f)
                }
            }
            canvas.drawPath(path, paint)

            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            val bytes = out.toByteArray()
            return if (bytes.isEmpty()) byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) else bytes
        } catch (t: Throwable) {
            byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
        }
    }
}
