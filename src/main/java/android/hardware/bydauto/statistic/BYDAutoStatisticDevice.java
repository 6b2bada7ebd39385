/*
 * getInstance takes and releases an empty class lock, then returns null; both permission getters
 * return null and getDevicetype returns 0.
 */
package android.hardware.bydauto.statistic;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

public final class BYDAutoStatisticDevice extends AbsBYDAutoDevice {
    public static BYDAutoStatisticDevice getInstance(Context context) {
        synchronized (BYDAutoStatisticDevice.class) {}
        return null;
    }

    @Override
    public String getSetPermission() {
        return null;
    }

    @Override
    public String getGetPermission() {
        return null;
    }

    @Override
    public int getDevicetype() {
        return 0;
    }
}
