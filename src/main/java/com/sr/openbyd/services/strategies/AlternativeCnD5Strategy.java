/*
 * Drives a SOME/IP head-up display from navigation updates. It supplies a fixed service ID list
 * and an explicit intent for the helper's component. On each update it builds a protobuf-style
 * road-info message, fields 1 to 33, from NavigationData, LaneData, cached location and a maneuver
 * icon. It wraps that message as field 1 and fires it, followed by four short status events that
 * carry the same sequence number. maxRemainingDistance and lastLaneCodes persist between updates,
 * and stopNavigation resets both for the next route.
 */
package com.sr.openbyd.services.strategies;

import android.content.Context;
import android.content.Intent;

import com.sr.openbyd.utils.HudTextSanitizer;
import com.sr.openbyd.utils.LocationHelper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import static com.sr.openbyd.services.strategies.AlternativeCnD5StrategyKt.*;

public final class AlternativeCnD5Strategy implements SomeIpHudStrategy {

    /**
     * Returned unchanged by getServiceIds; Arrays.asList gives a fixed-size list, so callers
     * cannot add or remove IDs.
     */
    private final List<Long> serviceIds = Arrays.asList(new Long[]{
            3097367205183488L,
            3096254809047040L,
            3239172026531840L,
            3096276284211200L,
            3096280579244032L,
            3096284874276864L,
            3096323529572352L
    });

    /**
     * Largest remaining distance seen since the last stop; it is the baseline for route progress
     * in field 33.
     */
    private int maxRemainingDistance = 0;
    /**
     * Copy of the lane types last written to field 29, or empty when the last update had no lanes.
     */
    private int[] lastLaneCodes = new int[0];

    @Override
    public List<Long> getServiceIds() {
        return serviceIds;
    }

    @Override
    public Intent getBoundIntent(Context context) {
        // Explicit component intent built from the package and class constants in SomeIpHudHelper.
        return new Intent().setComponent(new android.content.ComponentName(
                SomeIpHudHelper.PKG,
                SomeIpHudHelper.COMPONENT_CLASS
        ));
    }

    @Override
    public void updateNavigation(SomeIpHudHelper helper, Context context, NavigationData navInfo, LaneData laneInfo, int sequenceNumber) {
        String googleRoad = navInfo.getRoadName();

        android.content.SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // Transliteration defaults to on when the preference is missing; it applies only to the
        // road name.
        boolean enableTranslit = prefs.getBoolean("hud_transliterator_enabled", true);
        String roadName = enableTranslit ? HudTextSanitizer.INSTANCE.sanitize(googleRoad) : googleRoad;

        String arrivalTimeStr = "";
        if (navInfo.getRemainingTimeSeconds() != null) {
            // Integer division drops leftover seconds: 3725 s gives 62 minutes, so the ETA is now
            // plus 62 minutes, formatted as HH:mm in the default locale. A null time leaves field
            // 26 empty.
            int minutes = navInfo.getRemainingTimeSeconds() / 60;
            long arrivalTimeMillis = System.currentTimeMillis() + (minutes * 60 * 1000L);
            java.util.Date date = new java.util.Date(arrivalTimeMillis);
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
            arrivalTimeStr = sdf.format(date);
        }

        // The stabilized maneuver is what buildRoadInfoCnD5 receives; that method maps it to the
        // HUD id again for the icon and field 28.
        int stabilizedM = helper.stabilizeManeuver(navInfo.getManeuver());
        int bydM = helper.mapToBydHudManeuverId(stabilizedM);

        SomeIpHudHelper.Companion.prepareNativePng(context, bydM);

        // A null segment distance is sent as 0 in field 9 and also drives the guide-point string
        // in field 31.
        int seg = navInfo.getSegmentDistance() != null ? navInfo.getSegmentDistance() : 0;

        byte[] fullPackage = buildRoadInfoCnD5(helper, context, stabilizedM, seg, roadName, arrivalTimeStr, navInfo, laneInfo, sequenceNumber);

        // Road info goes first. The same two-field payload then goes to three topics, and the
        // three-field variant goes to route metadata, all with this update's sequence number.
        helper.fireEvent(HUD_ROAD_INFO_TOPIC, fullPackage);
        byte[] eventPayload = buildShortEvent(helper, sequenceNumber);
        helper.fireEvent(ROUTING_STATUS_TOPIC, eventPayload);
        helper.fireEvent(MANEUVER_STATUS_1_TOPIC, eventPayload);
        helper.fireEvent(MANEUVER_STATUS_2_TOPIC, eventPayload);
        helper.fireEvent(ROUTE_METADATA_TOPIC, buildShortEventWithThree(helper, sequenceNumber));
    }

    @Override
    public void stopNavigation(SomeIpHudHelper helper, Context context) {
        // Clearing the baseline keeps a longer earlier route from making the next route's progress
        // start above 0.
        lastLaneCodes = new int[0];
        maxRemainingDistance = 0;
    }

    private byte[] buildRoadInfoCnD5(SomeIpHudHelper helper, Context context, int googleManeuverId, int segmentDistance, String roadName, String arrivalTime, NavigationData navInfo, LaneData laneInfo, int sequenceNumber) {
        // Every nullable navigation value falls back to 0, so each varint field is always written.
        int remDist = navInfo.getRemainingDistance() != null ? navInfo.getRemainingDistance() : 0;
        int remainingTimeSec = navInfo.getRemainingTimeSeconds() != null ? navInfo.getRemainingTimeSeconds() : 0;
        int totalRouteTime = navInfo.getTotalTime() != null ? navInfo.getTotalTime() : 0;
        int turnDist = navInfo.getTurnDistance() != null ? navInfo.getTurnDistance() : 0;
        
        // Lanes count only when laneInfo exists and has at least one type. In that case both the
        // lane bytes in field 7 and the count in field 5 come from it.
        boolean hasValidLanes = laneInfo != null && laneInfo.getLaneTypes().length > 0;
        byte[] laneDataBytes = hasValidLanes ? helper.drawLaneAssist(laneInfo.getLaneTypes(), laneInfo.getLaneFlags()) : new byte[0];
        int totalLaneCount = hasValidLanes ? laneInfo.getLaneTypes().length : 0;

        int hudManeuverId = helper.mapToBydHudManeuverId(googleManeuverId);
        int typeCode = navInfo.getTypeCode() != null ? navInfo.getTypeCode() : 0;
        int subTypeCode = navInfo.getSubTypeCode() != null ? navInfo.getSubTypeCode() : 0;
        int routeCode = navInfo.getRouteCode() != null ? navInfo.getRouteCode() : 0;

        ByteArrayOutputStream writePb = new ByteArrayOutputStream();
        // Fields are written in ascending number order, 1 through 33, into an inner buffer that is
        // wrapped at the end.
        helper.writeVarintField(writePb, 1, 0L);                 // 1
        helper.writeVarintField(writePb, 2, sequenceNumber);     // 2
        helper.writeVarintField(writePb, 3, remDist);            // 3
        helper.writeVarintField(writePb, 4, remainingTimeSec);   // 4
        helper.writeVarintField(writePb, 5, totalLaneCount);     // 5
        helper.writeVarintField(writePb, 6, 0L);                 // 6
        helper.writeBytesField(writePb, 7, laneDataBytes);       // 7

        // Maneuver icon: by HUD id first, then by the maneuver itself
        byte[] iconData = helper.loadBydHudPngByHudId(hudManeuverId, context);
        // If the lookup by HUD id gives nothing, the icon is looked up by the maneuver itself, and
        // null becomes an empty array, so field 8 is always written.
        if (iconData == null || iconData.length == 0) {
            iconData = helper.loadBydHudPng(googleManeuverId, context);
            if (iconData == null) {
                iconData = new byte[0];
            }
        }
        
        helper.writeBytesField(writePb, 8, iconData);

        helper.writeVarintField(writePb, 9, segmentDistance);    // 9
        helper.writeStringField(writePb, 10, roadName);          // 10
        // Field 11 falls back to 30 when the turn distance is 0 or negative, while field 15
        // carries the raw value.
        helper.writeVarintField(writePb, 11, turnDist > 0 ? turnDist : 30); // 11: last_mainaction_dist
        helper.writeVarintField(writePb, 12, totalRouteTime);    // 12: total_time
        helper.writeVarintField(writePb, 13, 0L);                // 13: total_dist
        helper.writeVarintField(writePb, 14, 0L);                // 14: route_remain_dist
        helper.writeVarintField(writePb, 15, turnDist);          // 15: navDataTotalDist
        helper.writeVarintField(writePb, 16, 2L);                // 16: guide_status
        helper.writeVarintField(writePb, 17, typeCode);          // 17
        helper.writeVarintField(writePb, 18, subTypeCode);       // 18
        // Longitude goes in field 19 and latitude in field 20, both read from LocationHelper's
        // cache.
        helper.writeDoubleField(writePb, 19, LocationHelper.INSTANCE.getCachedLon()); // 19
        helper.writeDoubleField(writePb, 20, LocationHelper.INSTANCE.getCachedLat()); // 20
        helper.writeVarintField(writePb, 21, totalRouteTime);    // 21: full_traveltime
        helper.writeVarintField(writePb, 22, 0L);                // 22: full_routedist
        helper.writeVarintField(writePb, 23, routeCode);         // 23
        helper.writeStringField(writePb, 24, "[]");              // 24
        helper.writeStringField(writePb, 25, "[]");              // 25: naviexplore_msg
        helper.writeStringField(writePb, 26, arrivalTime);       // 26: ETA_NAME
        helper.writeStringField(writePb, 27, "");                // 27: BASE_MAP_NAME
        // Same mapping as hudManeuverId above, so fields 8 and 28 refer to one id.
        helper.writeVarintField(writePb, 28, helper.mapToBydHudManeuverId(googleManeuverId)); // 28: ICON_INDEX
        
        if (hasValidLanes) {
            int[] types = laneInfo.getLaneTypes();
            int[] flags = laneInfo.getLaneFlags();
            StringBuilder sb = new StringBuilder();
            // Each lane adds "a,b|". a is 1 for types 1 or 2, 3 for types 3 or 4, and 0 for
            // anything else. b is a when the lane has a flag that is neither 0xFF nor -1, else
            // 255. For example, types [1,3] with flags [0,0xFF] give "1,1|3,255|".
            for (int i = 0; i < types.length; i++) {
                int t = types[i];
                boolean isH = i < flags.length && flags[i] != 0xFF && flags[i] != -1;
                int diff = 0;
                if (t == 0) diff = 0;
                else if (t == 1 || t == 2) diff = 1;
                else if (t == 3 || t == 4) diff = 3;
                sb.append(diff).append(",").append(isH ? diff : 0xFF).append("|");
            }
            // Cloned so later changes to laneInfo's array do not alter the stored copy.
            lastLaneCodes = types.clone();
            helper.writeStringField(writePb, 29, sb.toString()); // 29
        } else {
            lastLaneCodes = new int[0];
            helper.writeStringField(writePb, 29, "");
        }

        // Fields 30 and 31 are strings built by the helper, the first from the cached latitude,
        // longitude and heading.
        helper.writeStringField(writePb, 30, helper.guideLine(googleManeuverId, LocationHelper.INSTANCE.getCachedLat(), LocationHelper.INSTANCE.getCachedLon(), LocationHelper.INSTANCE.getCachedHeading())); // 30
        helper.writeStringField(writePb, 31, helper.buildGuidePointString(segmentDistance, googleManeuverId)); // 31
        helper.writeDoubleField(writePb, 32, LocationHelper.INSTANCE.getCachedHeading());      // Field 32: DIR (double)
        helper.writeDoubleField(writePb, 33, calculateRouteProgress(remDist)); // Field 33: route_progress

        byte[] innerBytes = writePb.toByteArray();
        ByteArrayOutputStream fullPackage = new ByteArrayOutputStream();
        // 0x0A is the protobuf key for field 1 with length-delimited wire type, followed by the
        // inner length as a varint and then the inner bytes.
        fullPackage.write(0x0A);                                 // Tag
        helper.writeVarint(fullPackage, innerBytes.length);      // Length
        fullPackage.write(innerBytes, 0, innerBytes.length);     // Payload
        return fullPackage.toByteArray();
    }

    /**
     * Two-field message, with 0xFFFFFFFF in field 1 and the sequence number in field 2, wrapped as
     * field 1 like the road info. One result is reused for three topics.
     */
    private byte[] buildShortEvent(SomeIpHudHelper helper, int sequenceNumber) {
        ByteArrayOutputStream writePb = new ByteArrayOutputStream();
        helper.writeVarintField(writePb, 1, 0xFFFFFFFFL);
        helper.writeVarintField(writePb, 2, sequenceNumber);
        byte[] inner = writePb.toByteArray();
        ByteArrayOutputStream writeEvent = new ByteArrayOutputStream();
        writeEvent.write(0x0A);
        helper.writeVarint(writeEvent, inner.length);
        writeEvent.write(inner, 0, inner.length);
        return writeEvent.toByteArray();
    }

    /**
     * Same as buildShortEvent plus field 3 set to 1; sent only on the route metadata topic.
     */
    private byte[] buildShortEventWithThree(SomeIpHudHelper helper, int sequenceNumber) {
        ByteArrayOutputStream writePb = new ByteArrayOutputStream();
        helper.writeVarintField(writePb, 1, 0xFFFFFFFFL);
        helper.writeVarintField(writePb, 2, sequenceNumber);
        helper.writeVarintField(writePb, 3, 1L);
        byte[] inner = writePb.toByteArray();
        ByteArrayOutputStream writeEvent = new ByteArrayOutputStream();
        writeEvent.write(0x0A);
        helper.writeVarint(writeEvent, inner.length);
        writeEvent.write(inner, 0, inner.length);
        return writeEvent.toByteArray();
    }

    /**
     * The baseline only grows: first 10000 m gives 0.0, then 2500 m gives 1 - 2500/10000 = 0.75. A
     * zero or negative distance returns 1.0 without touching the baseline, and the result is
     * clamped to [0, 1].
     */
    private double calculateRouteProgress(int currentRemDist) {
        if (currentRemDist <= 0) return 1.0;
        if (currentRemDist > maxRemainingDistance) {
            maxRemainingDistance = currentRemDist;
        }
        if (maxRemainingDistance <= 0) return 0.0;
        double progress = 1.0 - ((double) currentRemDist / (double) maxRemainingDistance);
        return Math.min(Math.max(progress, 0.0), 1.0);
    }
}
