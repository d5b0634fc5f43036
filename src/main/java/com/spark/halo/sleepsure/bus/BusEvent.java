/*
 * Pairs an EventType with an untyped payload; both are set only in the constructor and read
 * through getters afterwards.
 */
package com.spark.halo.sleepsure.bus;

import com.spark.halo.sleepsure.socketstate.EventType;

/**
 * 事件订阅工具
 */
public class BusEvent {
    private EventType type;
    private Object payload;

    public BusEvent(EventType type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public EventType getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}
