/*
 * Holds one device's report fields as string pairs, plus a dirty flag that only code in this
 * package can clear.
 */
package com.ixneren.reader.util.encrypt;

import java.util.HashMap;
import java.util.Map;

/**
 * 一台设备的上报信息（uid、cnid、imei、imsi、version、packname、platform、mac 等键值）。
 * 标记为 dirty 的才会被 FileEncryptHelper 上报。
 */
public class DeviceInfo {

    private final Map<String, String> params = new HashMap<String, String>();
    private boolean dirty;

    public DeviceInfo put(String key, String value) {
        // Null becomes an empty string, so no stored value is null.
        params.put(key, value == null ? "" : value);
        return this;
    }

    public Map<String, String> getParams() {
        // Returns a copy, so edits by callers leave this object unchanged.
        return new HashMap<String, String>(params);
    }

    public void setDirtyFlag() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    void clearDirtyFlag() {
        dirty = false;
    }
}
