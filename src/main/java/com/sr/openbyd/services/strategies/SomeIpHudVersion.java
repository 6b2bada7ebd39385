package com.sr.openbyd.services.strategies;

/**
 * The HUD layouts, saved by name under "someip_hud_version" in the "AppPrefs" preferences.
 */
public enum SomeIpHudVersion {
    LAUNCHER_MAP_CN,
    ALTERNATIVE_CN_D5,
    ALTERNATIVE_UI7
}
