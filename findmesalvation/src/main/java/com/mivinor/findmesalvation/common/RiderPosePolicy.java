package com.mivinor.findmesalvation.common;

/** Pure pose policy deciding whether a rider is rendered crouching. */
public final class RiderPosePolicy {
    private RiderPosePolicy() {
    }

    public static boolean renderCrouching(boolean vanillaSneaking,
                                          boolean saddled,
                                          SeatPoseMode seatPose) {
        // A sneaking rider crouches unless the mount is saddled and the seat pose is SITTING;
        // without sneaking, the rider never crouches.
        return vanillaSneaking && (!saddled || seatPose != SeatPoseMode.SITTING);
    }
}
