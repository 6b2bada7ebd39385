/*
 * Drives HudController through real broadcasts against an in-process SOME/IP server Binder. The
 * Binder is registered under the car service's component name, so the helper's bindService reaches
 * it and every start, stop and fired event is recorded. Each fired payload is read as a
 * protobuf-style message whose field 1 holds a nested message, and the asserts address the nested
 * fields by number. send() delivers a broadcast and idles the main looper, so synchronous handling
 * is done when it returns; events that arrive later are waited for with await(). After each test
 * the device is activated and a stop is sent, because the helper in HudController's companion is
 * shared across tests.
 */
package com.sr.openbyd.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.sr.openbyd.DeviceUtils;
import com.sr.openbyd.services.strategies.AlternativeCnD5Strategy;
import com.sr.openbyd.utils.LocationHelper;
import com.ts.car.someip.service.SomeIpServerBinder;
import com.ts.car.someip.service.SomeIpServerBinder.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudControllerTest {
    /**
     * These are opaque topic ids compared by value with Event.topic; of() filters fired events by
     * them.
     */
    private static final long HUD_ROAD_INFO = 1127042368241665L;
    private static final long LANES = 1268847189590028L;
    private static final long ROUTE = 1125960037335041L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, so startedServices and events start empty, even though the helper
     * behind HudController is shared across tests.
     */
    private final SomeIpServerBinder server = new SomeIpServerBinder();

    @Before
    public void registerServer() {
        // Robolectric answers bindService for this component with the server Binder, so the
        // helper's transactions land in its onTransact.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.ts.car.someip.service", "com.ts.car.someip.service.manager.SomeIpServerService"), server);
    }

    @After
    public void stopSession() {
        // Activation comes first so the stop is not ignored; otherwise a session left by one test
        // would carry into the next.
        DeviceUtils.setActivated(app);
        send(new Intent(HudController.ACTION_NAVIGATION_STOP));
    }

    @Test
    public void launcherMapCnStartsServicesFiresOneRouteAndResendsLanesOnChange() {
        DeviceUtils.setActivated(app);
        // This first update on the default layout starts the services that are checked just below.
        send(update(1, 120).putExtra("lane_types", new int[]{1, 2}).putExtra("lane_flags", new int[]{1, 255}));
        // The router ids are CN D5's ids without the UI7 id that leads them
        assertEquals(new AlternativeCnD5Strategy().getServiceIds().subList(1, 7), new ArrayList<>(server.startedServices));

        send(update(1, 120).putExtra("lane_types", new int[]{1, 2}).putExtra("lane_flags", new int[]{1, 255}));
        send(update(1, 90).putExtra("lane_types", new int[]{1, 2}).putExtra("lane_flags", new int[]{255, 1}));
        send(update(2, 60));
        send(update(2, 30));
        // Across these four updates exactly two lane events go out: types {1,2} once, then an
        // empty list once the lanes disappear. Repeating the same types, even with other flags,
        // sends nothing new.
        List<Event> lanes = of(LANES);
        assertEquals(2, lanes.size());
        assertArrayEquals(new byte[]{1, 2}, (byte[]) inner(lanes.get(0).payload).get(1));
        assertArrayEquals(new byte[0], (byte[]) inner(lanes.get(1).payload).get(1));

        // Events fired by the stop itself are the ones after this index.
        int before = server.events.size();
        send(new Intent(HudController.ACTION_NAVIGATION_STOP));
        // The stop clears the flag and stops every service that had been started.
        assertFalse(HudController.isHudActive());
        assertTrue(server.startedServices.isEmpty());
        List<Event> routes = of(ROUTE);
        // Every route event carries the same ten-digit value in field 1, so one route id lasts the
        // whole session.
        long routeId = (Long) inner(routes.get(0).payload).get(1);
        assertTrue(routeId >= 1000000000L && routeId <= 9999999999L);
        for (Event route : routes) assertEquals(routeId, inner(route.payload).get(1));
        // The last route event, the one sent on stop, has 0 in field 3.
        Map<Integer, Object> stopRoute = inner(routes.get(routes.size() - 1).payload);
        assertEquals(0L, stopRoute.get(3));
        List<Long> stopTopics = new ArrayList<>();
        for (Event event : server.events.subList(before, server.events.size())) stopTopics.add(event.topic);
        // The stop must fire at least these topics, the route one included; order and other topics
        // are not checked.
        assertTrue(stopTopics.containsAll(Arrays.asList(1125955742302209L, 1125955742302213L, ROUTE)));
    }

    @Test
    public void alternativeCnD5SendsRoadInfoThenFourShortEvents() {
        DeviceUtils.setActivated(app);
        // The layout is saved before the first update, so that update uses it.
        version("ALTERNATIVE_CN_D5");
        send(update(2, 250).putExtra("road_name", "Ленинский проспект").putExtra("remaining_distance", 5000)
                .putExtra("lane_types", new int[]{1, 3}).putExtra("lane_flags", new int[]{1, 255}));
        // The five events are awaited rather than assumed to be done when send returns.
        await(() -> server.events.size() >= 5);

        // One road-info event comes first, then exactly these four topics in this order.
        List<Event> burst = server.events.subList(0, 5);
        assertEquals(HUD_ROAD_INFO, burst.get(0).topic);
        assertEquals(Arrays.asList(1125951447269379L, 1125955742302209L, 1125955742302210L, 1125960037335041L),
                Arrays.asList(burst.get(1).topic, burst.get(2).topic, burst.get(3).topic, burst.get(4).topic));
        Map<Integer, Object> road = inner(burst.get(0).payload);
        // The road name passes through HudTextSanitizer, because transliteration is on by default.
        assertEquals("Leninskij prospekt", text(road.get(10)));
        // segment_distance 250 comes out as a varint in field 9.
        assertEquals(250L, road.get(9));
        // Fields 7 and 8 hold PNG images 164 and 34 pixels wide, even though this update carried
        // no icon.
        assertPng((byte[]) road.get(7), 164);
        assertPng((byte[]) road.get(8), 34);
        // Lanes are written as "type,flag|" per lane, so types {1,3} with flags {1,255} give
        // "1,1|3,255|".
        assertEquals("1,1|3,255|", text(road.get(29)));
        assertEquals(0.0, (Double) road.get(33), 0.0);
    }

    @Test
    public void alternativeUi7SendsIconEtaLanesAndClearsLanesOnce() {
        DeviceUtils.setActivated(app);
        version("ALTERNATIVE_UI7");
        // A fixed position, so that longitude 13.405 can be checked in field 19 and latitude 52.52
        // in field 20.
        LocationHelper.INSTANCE.setMockLocation(52.52, 13.405, 90.0);
        Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        send(update(1, 300).putExtra("road_name", "Café Straße").putExtra("remaining_time", 150).putExtra("icon", icon)
                .putExtra("lane_types", new int[]{1, 2}).putExtra("lane_flags", new int[]{3}));
        await(() -> !server.events.isEmpty());

        Map<Integer, Object> road = inner(server.events.get(0).payload);
        // Accents and ß become ASCII, so "Café Straße" gives "Cafe Strasse".
        assertEquals("Cafe Strasse", text(road.get(10)));
        // The 64×64 icon comes out 128 pixels wide in field 8.
        assertPng((byte[]) road.get(8), 128);
        // With remaining_time 150 s, field 26 holds a two-digit:two-digit text whose value depends
        // on the clock.
        assertTrue(text(road.get(26)).matches("\\d\\d:\\d\\d"));
        // There is one flag for two lanes, so the second lane's missing flag is written as 0.
        assertEquals("1,3|2,0|", text(road.get(29)));
        assertEquals(13.405, (Double) road.get(19), 0.0);
        assertEquals(52.52, (Double) road.get(20), 0.0);

        // This update has no lanes, after one that had them.
        send(update(1, 200));
        int sent = server.events.size();
        // Waiting for more than one further event leaves time for the lane clear to be sent.
        await(() -> server.events.size() > sent + 1);
        int clears = 0;
        // In the whole run exactly one event has an empty field 29, meaning a single lane clear;
        // it carries 0 in field 5 and still has the 128-pixel icon in field 8.
        for (Event event : server.events) {
            Map<Integer, Object> fields = inner(event.payload);
            if ("".equals(text(fields.get(29)))) {
                clears++;
                assertEquals(0L, fields.get(5));
                assertPng((byte[]) fields.get(8), 128);
            }
        }
        assertEquals(1, clears);
    }

    @Test
    public void keepAliveResendsWhileActiveAndStopsAfterStop() throws InterruptedException {
        DeviceUtils.setActivated(app);
        version("ALTERNATIVE_UI7");
        send(update(1, 100));
        assertTrue(HudController.isHudActive());
        // The UI7 layout starts a single service.
        assertEquals(Arrays.asList(3097367205183488L), new ArrayList<>(server.startedServices));
        // Three events from one update show that the keep-alive repeats it; the first still
        // carries 100 in field 9.
        await(() -> server.events.size() >= 3);
        assertEquals(100L, inner(server.events.get(0).payload).get(9));

        send(update(1, 50));
        // No await is needed: by the time send returns, the newest event already carries the new
        // distance 50.
        assertEquals(50L, inner(server.events.get(server.events.size() - 1).payload).get(9));

        send(new Intent(HudController.ACTION_NAVIGATION_STOP));
        int sent = server.events.size();
        // If no event arrives within 600 ms, the keep-alive has stopped.
        Thread.sleep(600);
        assertEquals(sent, server.events.size());
        assertTrue(server.startedServices.isEmpty());
    }

    @Test
    public void directUpdatesAndKeepAliveResendsNeverShareASequenceNumber() {
        DeviceUtils.setActivated(app);
        version("ALTERNATIVE_UI7");
        long end = System.currentTimeMillis() + 2000;
        while (server.events.size() < 200 && System.currentTimeMillis() < end) send(update(1, 100));
        send(new Intent(HudController.ACTION_NAVIGATION_STOP));
        Set<Object> numbers = new HashSet<>();
        // Field 2 must differ in every event, and a repeated value makes Set.add return false.
        for (Event event : server.events) assertTrue(numbers.add(inner(event.payload).get(2)));
    }

    @Test
    public void stopReleasesTheBindingAfterTheServiceDiedAndBeforeItConnects() {
        DeviceUtils.setActivated(app);
        send(update(1, 100));
        // This simulates the server dying after the bind; the stop must still unbind.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        send(new Intent(HudController.ACTION_NAVIGATION_STOP));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // Posted without idling, so this update and the next stop are handled in one idle, with
        // the stop running before the connection is delivered.
        app.sendBroadcast(update(1, 100).setPackage(app.getPackageName()));
        send(new Intent(HudController.ACTION_NAVIGATION_STOP));
        // In both cases no connection may stay bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void transliterationCanBeSwitchedOff() {
        DeviceUtils.setActivated(app);
        version("ALTERNATIVE_UI7");
        // commit() writes synchronously, so the update sees transliteration off and the Cyrillic
        // name is sent unchanged.
        app.getSharedPreferences("AppPrefs", 0).edit().putBoolean("hud_transliterator_enabled", false).commit();
        send(update(1, 100).putExtra("road_name", "Ленинский проспект"));
        await(() -> !server.events.isEmpty());
        assertEquals("Ленинский проспект", text(inner(server.events.get(0).payload).get(10)));
    }

    @Test
    public void updatesAreIgnoredUntilActivated() throws InterruptedException {
        // Without stored activation, the update must not set the flag, bind or fire anything, even
        // after 300 ms.
        send(update(1, 100));
        Thread.sleep(300);
        assertFalse(HudController.isHudActive());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(server.events.isEmpty());
    }

    private Intent update(int maneuver, int segmentDistance) {
        // Only maneuver and segment_distance are set, so every other number reaches NavigationData
        // as null.
        return new Intent(HudController.ACTION_NAVIGATION_UPDATE)
                .putExtra("maneuver", maneuver).putExtra("segment_distance", segmentDistance);
    }

    private void version(String name) {
        // commit() writes synchronously before the next broadcast is sent.
        app.getSharedPreferences("AppPrefs", 0).edit().putString("someip_hud_version", name).commit();
    }

    private void send(Intent intent) {
        // setPackage keeps the broadcast inside this app, and idling the main looper delivers it
        // before send returns.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Event> of(long topic) {
        List<Event> found = new ArrayList<>();
        // It iterates over a copy, because events may be added to the synchronized list in the
        // meantime.
        for (Event event : new ArrayList<>(server.events)) if (event.topic == topic) found.add(event);
        return found;
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails once ten seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void assertPng(byte[] png, int size) {
        // Only the decoded width is checked.
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(size, bitmap.getWidth());
    }

    private static String text(Object bytes) {
        return bytes == null ? null : new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    /** The fields of the message that a payload carries in its field 1. */
    private static Map<Integer, Object> inner(byte[] payload) {
        // Field 1 of the outer message is a length-prefixed byte array that is parsed again as a
        // message.
        return message((byte[]) message(payload).get(1));
    }

    private static Map<Integer, Object> message(byte[] bytes) {
        // A minimal protobuf wire reader. The low three bits of a tag give the wire type and the
        // rest the field number: type 0 is a varint, type 1 is eight little-endian bytes read as a
        // double, and any other type is read as length-prefixed bytes. For example, tag 0x52 = 82
        // gives field 10 with type 2. A repeated field keeps only its last value.
        Map<Integer, Object> fields = new HashMap<>();
        // A one-element array, so that varint can move the shared read position.
        int[] at = {0};
        while (at[0] < bytes.length) {
            long tag = varint(bytes, at);
            Object value;
            if ((tag & 7) == 0) {
                value = varint(bytes, at);
            } else if ((tag & 7) == 1) {
                value = ByteBuffer.wrap(bytes, at[0], 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
                at[0] += 8;
            } else {
                int length = (int) varint(bytes, at);
                value = Arrays.copyOfRange(bytes, at[0], at[0] + length);
                at[0] += length;
            }
            fields.put((int) (tag >>> 3), value);
        }
        return fields;
    }

    private static long varint(byte[] bytes, int[] at) {
        // Reads base-128 groups, least significant first: each byte adds its low seven bits at the
        // next shift, and a set high bit (a negative signed byte) means more bytes follow. For
        // example, 0xAC 0x02 gives 0x2C + (2 << 7) = 300.
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = bytes[at[0]++];
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while (b < 0);
        return value;
    }
}
