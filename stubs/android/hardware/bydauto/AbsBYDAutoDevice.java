/*
 * Stand-in for the car framework's base class of its devices (android.hardware.bydauto), which only
 * the car's system image has. It holds the members that BYDAutoStatisticDevice overrides.
 */
package android.hardware.bydauto;

public abstract class AbsBYDAutoDevice {
    public abstract String getSetPermission();

    public abstract String getGetPermission();

    public abstract int getDevicetype();
}
