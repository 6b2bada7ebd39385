package com.sr.openbyd.services.strategies;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * One HUD layout: the SOME/IP services it needs, the intent that binds the server service, and how
 * navigation data becomes its events.
 */
public interface SomeIpHudStrategy {
    List<Long> getServiceIds();

    Intent getBoundIntent(Context context);

    void updateNavigation(SomeIpHudHelper helper, Context context, NavigationData navInfo, LaneData laneInfo, int sequenceNumber);

    void stopNavigation(SomeIpHudHelper helper, Context context);
}
