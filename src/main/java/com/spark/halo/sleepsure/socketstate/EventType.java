/*
 * Kinds of event a BusEvent can carry, as plain constants.
 */
package com.spark.halo.sleepsure.socketstate;

public enum EventType {
    EventMessage,
    EventConnectStatus,
    EventUserOnline,
    EventUserOffLine
}
