package com.sr.openbyd.services.strategies;

/**
 * SOME/IP event topics used by the alternative CN D5 HUD strategy.
 */
public final class AlternativeCnD5StrategyKt {
    public static final long ROUTING_STATUS_TOPIC = 1125951447269379L;
    public static final long MANEUVER_STATUS_2_TOPIC = 1125955742302210L;
    public static final long MANEUVER_STATUS_1_TOPIC = 1125955742302209L;
    public static final long ROUTE_METADATA_TOPIC = 1125960037335041L;
    public static final long HUD_ROAD_INFO_TOPIC = 1127042368241665L;
}
