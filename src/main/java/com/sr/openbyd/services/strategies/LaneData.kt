package com.sr.openbyd.services.strategies

/**
 * Lane guidance: one type code per lane, and a flag per lane where 255 or -1 marks a lane that is
 * not highlighted.
 */
class LaneData(val laneTypes: IntArray, val laneFlags: IntArray)
