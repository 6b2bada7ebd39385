/*
 * Tests SomeIpHudHelper with no server bound: which strategy a saved layout name selects, the
 * value fireEvent returns before binding, and the protobuf-style varint and string writers.
 */
package com.sr.openbyd.services.strategies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SomeIpHudHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SomeIpHudHelper helper = new SomeIpHudHelper();

    @Test
    public void unknownSavedVersionsFallBack() {
        // An unknown name falls back to LauncherMapCnStrategy, while "ALTERNATIVE_CN_D5_ALT" still
        // selects the CN D5 strategy, so the lookup is not exact equality with the enum names.
        save("NO_SUCH_VERSION");
        assertTrue(helper.getStrategy(app) instanceof LauncherMapCnStrategy);
        save("ALTERNATIVE_CN_D5_ALT");
        assertTrue(helper.getStrategy(app) instanceof AlternativeCnD5Strategy);
    }

    @Test
    public void fireEventIsRefusedWhileUnbound() {
        // Without a binding the call returns -100 rather than throwing.
        assertEquals(-100, helper.fireEvent(1127042368241665L, new byte[]{1}));
    }

    @Test
    public void writersEncodeVarintsAndUtf8Lengths() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 300 is binary 1_0010_1100: its low seven bits 0x2C plus the continuation bit give 0xAC,
        // and 300 >> 7 = 2 follows.
        helper.writeVarint(out, 300L);
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x02}, out.toByteArray());

        out.reset();
        // -1 is written as an unsigned 64-bit value, and 64 bits in seven-bit groups need ten
        // bytes.
        helper.writeVarint(out, -1L);
        assertEquals(10, out.size());

        out.reset();
        // The tag is 10 << 3 | 2 = 0x52 (length-prefixed), followed by the UTF-8 length 2 rather
        // than the character count 1, then the two bytes of é.
        helper.writeStringField(out, 10, "é");
        assertArrayEquals(new byte[]{0x52, 0x02, (byte) 0xC3, (byte) 0xA9}, out.toByteArray());
    }

    private void save(String version) {
        app.getSharedPreferences("AppPrefs", 0).edit().putString("someip_hud_version", version).commit();
    }
}
