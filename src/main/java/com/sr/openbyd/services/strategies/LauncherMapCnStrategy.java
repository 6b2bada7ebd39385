/*
 * Drives a head-up display by turning navigation and lane data into field-numbered payloads, built
 * with the helper's write methods and fired as events through the SomeIpHudHelper passed to each
 * call. updateNavigation draws a random route id on first use. It then fires a fixed series of
 * events on every call: maneuver, distance and position, lanes when they change, and several
 * status events flagged with 1, plus a nested route-progress message. stopNavigation clears any
 * lanes that were sent, fires the same status events with their flags at 0, and resets state so
 * the next update starts a new route. currentRouteId and lastLaneCodes are the only state carried
 * between calls.
 */
package com.sr.openbyd.services.strategies;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sr.openbyd.utils.LocationHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.random.Random;
import kotlin.ranges.LongRange;

public final class LauncherMapCnStrategy implements SomeIpHudStrategy {
    /**
     * Router-form ids returned by getServiceIds, computed once in the constructor; the events
     * themselves are fired with the unconverted ids.
     */
    private final List<Long> serviceIds;
    /**
     * Zero means no route is active; updateNavigation replaces it with a ten-digit random id, and
     * stopNavigation sends it once more before zeroing it.
     */
    private long currentRouteId = 0;
    /**
     * Lane types last sent; empty means none are shown, which lets both stop and update skip the
     * clearing event when there is nothing to clear.
     */
    private int[] lastLaneCodes = new int[0];

    public LauncherMapCnStrategy() {
        List<Long> h160Ids = Arrays.asList(new Long[]{
                1125929972105217L, 1125929972105219L, 1268847189590027L, 1268847189590028L,
                1125951447269377L, 1125951447269379L, 1125955742302209L, 1125955742302210L,
                1125955742302213L, 1125960037335041L, 1125998692630531L
        });

        // Keep the middle 32 bits of each id and move it into the 0xB router prefix
        List<Long> routerIds = new ArrayList<>(h160Ids.size());
        for (Long id : h160Ids) {
            // For a made-up id 0x000123456789ABCD, shifting right 16 gives 0x123456789 and the
            // mask keeps 0x23456789; the next line yields 0xB234567890000, with 0xB in bits 48-51,
            // the kept value in bits 16-47 and the low 16 bits zero.
            long svc = (id >> 16) & 0xFFFFFFFFL;
            long newId = 0xB000000000000L | (svc << 16);
            routerIds.add(newId);
        }

        // The LinkedHashSet drops ids that collapse to the same router id while keeping first-seen
        // order.
        this.serviceIds = new ArrayList<>(new LinkedHashSet<>(routerIds));
    }

    /**
     * Empty counterpart of the lane message in updateNavigation: same event id and field numbers,
     * all byte fields empty, timestamp in plain milliseconds; callers reset lastLaneCodes
     * themselves.
     */
    private void sendEmptySomeIpLanes(SomeIpHudHelper helper) {
        ByteArrayOutputStream laneOut = new ByteArrayOutputStream();
        helper.writeBytesField(laneOut, 1, new byte[0]);
        helper.writeBytesField(laneOut, 2, new byte[0]);
        helper.writeBytesField(laneOut, 4, new byte[0]);
        helper.writeBytesField(laneOut, 5, new byte[0]);
        helper.writeBytesField(laneOut, 6, new byte[0]);
        helper.writeDoubleField(laneOut, 9, System.currentTimeMillis());
        helper.fireEvent(1268847189590028L, helper.wrapInField1(laneOut.toByteArray()));
    }

    @Override
    public Intent getBoundIntent(Context context) {
        return new Intent(SomeIpHudHelper.ACTION).setPackage(SomeIpHudHelper.PKG);
    }

    @Override
    public List<Long> getServiceIds() {
        return serviceIds;
    }

    @Override
    public void stopNavigation(SomeIpHudHelper helper, Context context) {
        // Clear lanes
        if (lastLaneCodes.length != 0) {
            // Lanes are cleared first, and only if some were sent.
            sendEmptySomeIpLanes(helper);
        }

        // Same event ids and field numbers as the active messages in updateNavigation, but with
        // the flag fields (5 here, 3 in the next two) at 0 and the doubles at 0.0.
        ByteArrayOutputStream octOut = new ByteArrayOutputStream();
        helper.writeVarintField(octOut, 1, 3592003832L);
        helper.writeVarintField(octOut, 5, 0);
        helper.writeDoubleField(octOut, 12, 0.0);
        helper.writeDoubleField(octOut, 13, 0.0);
        helper.fireEvent(1125955742302209L, helper.wrapInField1(octOut.toByteArray()));

        ByteArrayOutputStream hcqOut = new ByteArrayOutputStream();
        helper.writeVarintField(hcqOut, 1, 4073768758L);
        helper.writeVarintField(hcqOut, 3, 0);
        helper.fireEvent(1125955742302213L, helper.wrapInField1(hcqOut.toByteArray()));

        ByteArrayOutputStream gcpdOut = new ByteArrayOutputStream();
        // Must run before the reset below so the stop message carries the route that was active;
        // if no update ever ran, it is 0.
        helper.writeVarintField(gcpdOut, 1, currentRouteId);
        helper.writeVarintField(gcpdOut, 3, 0);
        helper.writeDoubleField(gcpdOut, 4, System.currentTimeMillis() * 1000.0);
        helper.fireEvent(1125960037335041L, helper.wrapInField1(gcpdOut.toByteArray()));

        // Reset state
        lastLaneCodes = new int[0];
        // Zeroing makes the next updateNavigation draw a fresh route id.
        currentRouteId = 0;
    }

    @Override
    public void updateNavigation(SomeIpHudHelper helper, Context context, NavigationData navInfo, LaneData laneInfo, int sequenceNumber) {
        int currentManeuver = navInfo.getManeuver();

        // Only the first update after construction or after stop draws an id; later updates reuse
        // it.
        if (currentRouteId == 0) {
            // Random route id in [1000000000, 9999999999]
            LongRange idRange = new LongRange(1000000000L, 9999999999L);
            long routeId;
            try {
                long first = idRange.getFirst();
                long last = idRange.getLast();
                if (first <= last) {
                    // Because last < Long.MAX_VALUE, the first branch is taken: nextLong(1000000000,
                    // 10000000000), where last + 1 makes the upper bound inclusive.
                    routeId = last < Long.MAX_VALUE ? Random.Default.nextLong(first, last + 1L)
                            : first > Long.MIN_VALUE ? Random.Default.nextLong(first - 1L, last) + 1L : Random.Default.nextLong();
                } else {
                    throw new IllegalArgumentException("Cannot get random in empty range: " + idRange);
                }
            } catch (IllegalArgumentException e) {
                Log.e("LauncherMapCnStrategy", e.getMessage());
                // On failure nothing is sent and currentRouteId stays 0, so the next call tries
                // again.
                return;
            }
            currentRouteId = routeId;
        }

        ByteArrayOutputStream hbOut = new ByteArrayOutputStream();
        helper.writeVarintField(hbOut, 4, 101L);
        helper.fireEvent(1125929972105217L, helper.wrapInField1(hbOut.toByteArray()));

        // Main action
        ByteArrayOutputStream hecOut = new ByteArrayOutputStream();
        helper.writeVarintField(hecOut, 1, currentManeuver);
        // Field 1 carries the raw maneuver code and field 2 the helper's mapped code for it.
        helper.writeVarintField(hecOut, 2, helper.mapManeuverToMainAction(currentManeuver));
        helper.writeVarintField(hecOut, 3, 0);
        // The distance and time getters return boxed values; null is sent as 0 instead of being
        // unboxed, which would throw NullPointerException.
        helper.writeVarintField(hecOut, 4, navInfo.getSegmentDistance() != null ? navInfo.getSegmentDistance() : 0);
        helper.fireEvent(1268847189590027L, helper.wrapInField1(hecOut.toByteArray()));

        ByteArrayOutputStream vizOut = new ByteArrayOutputStream();
        helper.writeVarintField(vizOut, 17, navInfo.getRemainingDistance() != null ? navInfo.getRemainingDistance() : 0);
        helper.writeVarintField(vizOut, 18, navInfo.getRemainingTimeSeconds() != null ? navInfo.getRemainingTimeSeconds() : 0);
        // Position comes from LocationHelper's cache, so it is the default or the last value
        // stored there; nothing is fetched here.
        helper.writeDoubleField(vizOut, 11, LocationHelper.INSTANCE.getCachedLon());       // lon
        helper.writeDoubleField(vizOut, 12, LocationHelper.INSTANCE.getCachedLat());       // lat
        helper.fireEvent(1125929972105219L, helper.wrapInField1(vizOut.toByteArray()));

        // Lane guidance, only sent when the lane codes change
        if (laneInfo != null && laneInfo.getLaneTypes().length != 0) {
            int[] laca = laneInfo.getLaneTypes();
            int[] lecp = laneInfo.getLaneFlags();

            // Only lane types are compared, so a change in flags alone does not resend.
            if (!Arrays.equals(laca, lastLaneCodes)) {
                // Conversion from int to byte (signed)
                ArrayList<Byte> lacaList = new ArrayList<>(laca.length);
                // Each int is narrowed to its low 8 bits, so 255 becomes -1 and 256 becomes 0.
                for (int code : laca) lacaList.add((byte) code);
                byte[] lacaBytes = CollectionsKt.toByteArray(lacaList);
                ArrayList<Byte> lecpList = new ArrayList<>(lecp.length);
                for (int code : lecp) lecpList.add((byte) code);
                byte[] lecpBytes = CollectionsKt.toByteArray(lecpList);
                
                int n = laca.length;
                byte[] allLint = new byte[n];
                for (int i = 0; i < n; i++) allLint[i] = -1;
                
                // Sized by the types array like allLint, while lecpBytes and validBytes follow the
                // flags array length.
                int m = laca.length;
                byte[] allLres = new byte[m];
                for (int i = 0; i < m; i++) allLres[i] = 0;
                
                ArrayList<Byte> validList = new ArrayList<>(lecp.length);
                // Flags of 255 or -1 map to 255, which the cast stores as -1 (0xFF); any other
                // value maps to 0. Example: flags {255, 3, -1} give {0xFF, 0x00, 0xFF}.
                for (int p : lecp) validList.add((byte) ((p == 255 || p == -1) ? 255 : 0));
                byte[] validBytes = CollectionsKt.toByteArray(validList);

                ByteArrayOutputStream ldpOut = new ByteArrayOutputStream();
                helper.writeBytesField(ldpOut, 1, lacaBytes);
                helper.writeBytesField(ldpOut, 2, lecpBytes);
                helper.writeBytesField(ldpOut, 4, allLint);
                helper.writeBytesField(ldpOut, 5, allLres);
                helper.writeBytesField(ldpOut, 6, validBytes);
                helper.writeDoubleField(ldpOut, 9, System.currentTimeMillis());
                helper.fireEvent(1268847189590028L, helper.wrapInField1(ldpOut.toByteArray()));
                
                // Cloned so later writes to the caller's array cannot make the next comparison
                // match falsely.
                lastLaneCodes = laca.clone();
            }
        } else if (lastLaneCodes.length != 0) {
            sendEmptySomeIpLanes(helper);
            lastLaneCodes = new int[0];
        }

        ByteArrayOutputStream ginfOut = new ByteArrayOutputStream();
        helper.writeVarintField(ginfOut, 1, 2641158014L);
        helper.fireEvent(1125951447269377L, helper.wrapInField1(ginfOut.toByteArray()));

        ByteArrayOutputStream gcntOut = new ByteArrayOutputStream();
        helper.writeVarintField(gcntOut, 1, 1729875789L);
        helper.fireEvent(1125951447269379L, helper.wrapInField1(gcntOut.toByteArray()));

        // Status events sent on every update; they mirror those in stopNavigation but with the
        // flag fields at 1 and fixed doubles 5.0 and 2.2.
        ByteArrayOutputStream octOut = new ByteArrayOutputStream();
        helper.writeVarintField(octOut, 1, 3592003832L);
        helper.writeVarintField(octOut, 5, 1);
        helper.writeDoubleField(octOut, 12, 5.0);
        helper.writeDoubleField(octOut, 13, 2.2);
        helper.fireEvent(1125955742302209L, helper.wrapInField1(octOut.toByteArray()));

        ByteArrayOutputStream hcrOut = new ByteArrayOutputStream();
        helper.writeVarintField(hcrOut, 1, 3817498742L);
        helper.fireEvent(1125955742302210L, helper.wrapInField1(hcrOut.toByteArray()));

        ByteArrayOutputStream hcqOut = new ByteArrayOutputStream();
        helper.writeVarintField(hcqOut, 1, 4073768758L);
        helper.writeVarintField(hcqOut, 3, 1);
        helper.fireEvent(1125955742302213L, helper.wrapInField1(hcqOut.toByteArray()));

        ByteArrayOutputStream gcpdOut = new ByteArrayOutputStream();
        helper.writeVarintField(gcpdOut, 1, currentRouteId);
        helper.writeVarintField(gcpdOut, 3, 1);
        // Milliseconds times 1000 as a double, unlike the plain milliseconds in the lane events.
        helper.writeDoubleField(gcpdOut, 4, System.currentTimeMillis() * 1000.0);
        helper.fireEvent(1125960037335041L, helper.wrapInField1(gcpdOut.toByteArray()));

        // Nested message: route id, sequence number and timestamp in field 1, fixed values in field 3
        ByteArrayOutputStream gcevOut = new ByteArrayOutputStream();
        ByteArrayOutputStream startPntOut = new ByteArrayOutputStream();
        helper.writeVarintField(startPntOut, 1, currentRouteId);
        // The sequence number is passed through unchanged.
        helper.writeVarintField(startPntOut, 2, sequenceNumber);
        helper.writeDoubleField(startPntOut, 3, System.currentTimeMillis() * 1000.0);
        helper.writeBytesField(gcevOut, 1, startPntOut.toByteArray());

        ByteArrayOutputStream endPntOut = new ByteArrayOutputStream();
        // Fixed values written unchanged on every update; nothing in this class derives them.
        helper.writeDoubleField(endPntOut, 1, 1161.2184496889508);
        helper.writeDoubleField(endPntOut, 2, 971.1426529964466);
        helper.writeDoubleField(endPntOut, 3, -19.15885124372106);
        helper.writeDoubleField(endPntOut, 4, 0.0014609250661213498);
        helper.writeDoubleField(endPntOut, 5, -1.5712258405572703);
        helper.writeDoubleField(endPntOut, 6, 0.0037437084083233626);
        helper.writeBytesField(gcevOut, 3, endPntOut.toByteArray());

        helper.writeVarintField(gcevOut, 7, 7);
        helper.fireEvent(1125998692630531L, helper.wrapInField1(gcevOut.toByteArray()));
    }
}
