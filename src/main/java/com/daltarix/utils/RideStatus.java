/*
 * Holds the object ids of the StatusCorrida records that mark each stage of a ride. The getters
 * build Parse pointers to those records with createWithoutData, which creates a reference from
 * class name and id without fetching anything. Other code compares status ids against these
 * fields, as AppUtils.getStatusMessage does, and assigns statuses with the returned objects.
 */
package com.daltarix.utils;

import com.parse.ParseObject;

public class RideStatus {
    /**
     * The ids are compared with equals, so they must match the server-side object ids exactly.
     */
    public static String requestedId = "nZm9e4LRuk";
    public static String finishedId = "DPf7qKDK3c";
    public static String driverCancelledId = "Nyl4fwm7N5";
    public static String acceptedId = "sBGLbWBwJs";
    public static String unfinishedId = "xY8m5EOhYp";
    public static String arrivedId = "6D4XAMuQid";
    public static String startedId = "bQEpVux5DR";
    public static String passengerCancelledId = "xb8y2bReRn";

    public static ParseObject getRequestedStatus() {
        return ParseObject.createWithoutData("StatusCorrida",requestedId);
    }

    public static ParseObject getFinishedStatus() {
        return ParseObject.createWithoutData("StatusCorrida",finishedId);
    }

    public static ParseObject getDriverCancelledStatus() {
        return ParseObject.createWithoutData("StatusCorrida",driverCancelledId);
    }

    public static ParseObject getAcceptedStatus() {
        return ParseObject.createWithoutData("StatusCorrida",acceptedId);
    }

    public static ParseObject getUnfinishedStatus() {
        return ParseObject.createWithoutData("StatusCorrida",unfinishedId);
    }

    public static ParseObject getArrivedStatus() {
        return ParseObject.createWithoutData("StatusCorrida",arrivedId);
    }

    public static ParseObject getPassengerCancelledStatus() {
        return ParseObject.createWithoutData("StatusCorrida",passengerCancelledId);
    }
}
