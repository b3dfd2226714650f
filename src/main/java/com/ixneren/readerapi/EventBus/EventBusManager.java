/*
 * Both getters return the same library-wide default EventBus, so subscribers registered through
 * either one share a single bus.
 */
package com.ixneren.readerapi.EventBus;

import de.greenrobot.event.EventBus;

/**
 * 进程内的事件总线（EventBus 的默认实例）。
 */
public class EventBusManager {

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }

    public static EventBus getDefault() {
        return EventBus.getDefault();
    }
}
